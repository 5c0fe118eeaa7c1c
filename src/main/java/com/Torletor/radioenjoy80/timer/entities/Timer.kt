/*
 * Keeps a sleep timer's on/off flag, hours and minutes in the default shared preferences, and
 * keeps one AlarmManager alarm in step with them. setTimerActivated stores the flag and calls
 * refreshTimer. refreshTimer then either schedules an ACTION_STOP_RADIO broadcast to
 * RadioBroadcastReceiver after the stored duration from now, or cancels it. Scheduling and
 * cancelling build equal PendingIntents, with the same request code, receiver and action. Because
 * of this, a cancel matches the scheduled alarm and a new schedule replaces the old one. setHours
 * and setMinutes do not reschedule, so refreshTimer must run after them for a change to take
 * effect.
 */
package com.Torletor.radioenjoy80.timer.entities

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.Torletor.radioenjoy80.library.extensions.toTreat
import com.Torletor.radioenjoy80.shared.broadcast.RadioBroadcastReceiver
import com.Torletor.radioenjoy80.shared.utilities.getRxSharedPrefForContext
import com.f2prateek.rx.preferences2.RxSharedPreferences
import java.util.Calendar

class Timer {
    companion object{

        /**
         * PendingIntent matching includes this request code, so setAlarmFor and cancelAlarmFor
         * must share it.
         */
        val TIMER_REQUEST_CODE = 1353

        /**
         * Hours and minutes are stored under these keys as zero-padded strings, not as ints.
         */
        val SHARED_PREF_TIMER_IS_ACTIVATED = "SHARED_PREF_TIMER_IS_ACTIVATED"
        val SHARED_PREF_TIMER_HOURS = "SHARED_PREF_TIMER_HOURS"
        val SHARED_PREF_TIMER_MINUTES = "SHARED_PREF_TIMER_MINUTES"

        /**
         * Reads the flag, then schedules with the stored hours and minutes or cancels. A stored
         * value that is not a number makes toInt throw here, before setAlarmFor runs. The catch
         * passes that to toTreat, and the alarm is left as it was.
         */
        fun refreshTimer(context: Context) {
            try {
                if (isTimerActivated(getRxSharedPrefForContext(context)))
                    setAlarmFor(
                        getCurrentHours(getRxSharedPrefForContext(context)),
                        getCurrentMinutes(getRxSharedPrefForContext(context)),
                        context
                    )
                else
                    cancelAlarmFor(context)
            }
            catch (exception: Exception) {
                exception.toTreat()
            }
        }

        /**
         * Builds a PendingIntent equal to the one setAlarmFor uses, so AlarmManager.cancel removes
         * that alarm if one is set.
         */
        private fun cancelAlarmFor(context: Context) {
            try {
                (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(PendingIntent.getBroadcast(context, TIMER_REQUEST_CODE,
                        Intent(context, RadioBroadcastReceiver::class.java).apply { action = RadioBroadcastReceiver.ACTION_STOP_RADIO },PendingIntent.FLAG_UPDATE_CURRENT))
            }
            catch (exception: Exception) {
                exception.toTreat()
            }
        }

        // Schedules the radio stop after the given hours and minutes from now
        private fun setAlarmFor(hours: Int, minutes: Int, context: Context) {
            try {
                (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).also { alarmMgr ->
                val pendingIntent = PendingIntent.getBroadcast(context, TIMER_REQUEST_CODE,
                        Intent(context, RadioBroadcastReceiver::class.java).apply {
                            action = RadioBroadcastReceiver.ACTION_STOP_RADIO
                        }
                        , PendingIntent.FLAG_UPDATE_CURRENT
                )
                // The trigger time is now plus the duration. For example, 1 h 30 min adds
                // 3,600,000 + 1,800,000 = 5,400,000 ms.
                val calendar: Calendar = Calendar.getInstance().apply {
                    timeInMillis = System.currentTimeMillis()
                    timeInMillis += hours * 60 * 60 * 1000
                    timeInMillis += minutes * 60 * 1000
                }
                // The call depends on API level: set before KitKat, setExact from KitKat until
                // Marshmallow, and setExactAndAllowWhileIdle from Marshmallow on, so the alarm
                // also fires in Doze.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // A duration of 0 h 0 min fails this check, because the clock has already
                        // reached the computed time. No alarm is set, and any earlier alarm stays
                        // scheduled.
                        if (System.currentTimeMillis() < calendar.timeInMillis)
                            alarmMgr.setExact(
                                AlarmManager.RTC_WAKEUP,
                                calendar.timeInMillis,
                                pendingIntent
                            )

                    } else {
                        if (System.currentTimeMillis() < calendar.timeInMillis)
                            alarmMgr.set(
                                AlarmManager.RTC_WAKEUP,
                                calendar.timeInMillis,
                                pendingIntent
                            )
                    }
                } else {
                    if (System.currentTimeMillis() < calendar.timeInMillis)
                        alarmMgr.setExactAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP,
                            calendar.timeInMillis,
                            pendingIntent
                        )

                }
                }}
            catch (exception: Exception) {
                exception.toTreat()
            }
        }
        /**
         * Off when the key was never stored.
         */
        fun isTimerActivated(rxSharedPreferences: RxSharedPreferences): Boolean = rxSharedPreferences.getBoolean(SHARED_PREF_TIMER_IS_ACTIVATED, false).get()
        /**
         * The flag is stored first so that refreshTimer reads the new value.
         */
        fun setTimerActivated(isChecked: Boolean, rxSharedPreferences: RxSharedPreferences, context: Context) {
            rxSharedPreferences.getBoolean(SHARED_PREF_TIMER_IS_ACTIVATED).set(isChecked)
            refreshTimer(context)
        }
        /**
         * The defaults give a 0 h 30 min timer; a stored "05" parses to 5.
         */
        fun getCurrentHours(rxSharedPreferences: RxSharedPreferences): Int = rxSharedPreferences.getString(SHARED_PREF_TIMER_HOURS, "00").get().toInt()
        fun getCurrentMinutes(rxSharedPreferences: RxSharedPreferences): Int = rxSharedPreferences.getString(SHARED_PREF_TIMER_MINUTES, "30").get().toInt()
        /**
         * Joins the raw stored strings, so leading zeros stay, for example "00h30m" with the
         * defaults.
         */
        fun getCurrentTime(rxSharedPreferences: RxSharedPreferences): String = rxSharedPreferences.getString(SHARED_PREF_TIMER_HOURS, "00").get()+"h"+rxSharedPreferences.getString(SHARED_PREF_TIMER_MINUTES, "30").get()+"m"
        /**
         * Pads one-digit values with a zero, so 5 is stored as "05" and 12 as "12".
         */
        fun setHours(hours: Int, rxSharedPreferences: RxSharedPreferences)  { if(hours<=9) rxSharedPreferences.getString(SHARED_PREF_TIMER_HOURS).set("0"+hours) else rxSharedPreferences.getString(SHARED_PREF_TIMER_HOURS).set(hours.toString()) }
        /**
         * Uses the same padding for minutes, for example 7 becomes "07".
         */
        fun setMinutes(minutes: Int, rxSharedPreferences: RxSharedPreferences)  { if(minutes<=9) rxSharedPreferences.getString(SHARED_PREF_TIMER_MINUTES).set("0"+minutes) else rxSharedPreferences.getString(SHARED_PREF_TIMER_MINUTES).set(minutes.toString()) }
    }
}
