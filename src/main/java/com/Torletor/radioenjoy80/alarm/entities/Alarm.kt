/*
 * Schedules and cancels one wake-up broadcast per selected weekday, with the chosen days, an
 * on/off switch and the alarm time all kept in RxSharedPreferences. The toggles and setters only
 * write preferences; refreshAlarms reads them back and, for each day 1 to 7, either arms or
 * cancels a PendingIntent aimed at RadioBroadcastReceiver with ACTION_START_RADIO.
 * setAlarmActivated is the only writer that calls refreshAlarms itself, so after toggling days or
 * changing the time the caller must run refreshAlarms for the change to take effect. Hours and
 * minutes are stored as two-digit strings and parsed back to Int when scheduling.
 */
package com.Torletor.radioenjoy80.alarm.entities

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

/**
 * Holds no instance state; every member sits in the companion object and is called on the class
 * itself.
 */
class Alarm {

    companion object {

        private val MONDAY_ALARM_ID = "MONDAY_ALARM_ID"
        private val TUESDAY_ALARM_ID = "TUESDAY_ALARM_ID"
        private val WEDNESDAY_ALARM_ID = "WEDNESDAY_ALARM_ID"
        private val THURSDAY_ALARM_ID = "THURSDAY_ALARM_ID"
        private val FRIDAY_ALARM_ID = "FRIDAY_ALARM_ID"
        private val SATURDAY_ALARM_ID = "SATURDAY_ALARM_ID"
        private val SUNDAY_ALARM_ID = "SUNDAY_ALARM_ID"

        /**
         * Keys for the per-day selection flags; a key that was never written reads as false in the
         * is*Selected getters.
         */
        val SHARED_PREF_MONDAY_SELECTED = "SHARED_PREF_MONDAY_SELECTED"
        val SHARED_PREF_TUESDAY_SELECTED = "SHARED_PREF_TUESDAY_SELECTED"
        val SHARED_PREF_WEDNESDAY_SELECTED = "SHARED_PREF_WEDNESDAY_SELECTED"
        val SHARED_PREF_THURSDAY_SELECTED = "SHARED_PREF_THURSDAY_SELECTED"
        val SHARED_PREF_FRIDAY_SELECTED = "SHARED_PREF_FRIDAY_SELECTED"
        val SHARED_PREF_SATURDAY_SELECTED = "SHARED_PREF_SATURDAY_SELECTED"
        val SHARED_PREF_SUNDAY_SELECTED = "SHARED_PREF_SUNDAY_SELECTED"

        /**
         * Master switch: while false, refreshAlarms cancels all seven days regardless of the
         * per-day flags.
         */
        val SHARED_PREF_IS_ALARM_ACTIVATED = "SHARED_PREF_IS_ALARM_ACTIVATED"

        /**
         * Hour and minute are kept as strings, written zero-padded by setHours and setMinutes and
         * read back with defaults "12" and "00".
         */
        val SHARED_PREF_CURRENT_TIME_HOUR = "SHARED_PREF_CURRENT_TIME_HOUR"
        val SHARED_PREF_CURRENT_TIME_MINUTE = "SHARED_PREF_CURRENT_TIME_MINUTE"

        /**
         * Brings the AlarmManager in line with the stored settings: each day 1 to 7 is either
         * armed or cancelled, so a day deselected since the last call loses its pending alarm.
         * Preferences are fetched afresh for every check, so the latest stored values are used.
         */
        fun refreshAlarms(context : Context) {
            try {
                if (isAlarmActivated(context.getRxSharedPrefForContext())) {
                    if (isMondaySelected(context.getRxSharedPrefForContext())) {
                        // Every selected day gets the same stored hour and minute. A stored time
                        // that does not parse as Int throws here, and the outer catch then skips
                        // all later days.
                        setAlarmFor(1,  getCurrentHours(context.getRxSharedPrefForContext()), getCurrentMinutes(context.getRxSharedPrefForContext()), context)
                    } else {
                        cancelAlarmFor(1, context)
                    }
                    if (isTuesdaySelected(context.getRxSharedPrefForContext())) {
                        setAlarmFor(2,  getCurrentHours(context.getRxSharedPrefForContext()), getCurrentMinutes(context.getRxSharedPrefForContext()), context)
                    } else {
                        cancelAlarmFor(2, context)
                    }
                    if (isWednesdaySelected(context.getRxSharedPrefForContext())) {
                        setAlarmFor(3,  getCurrentHours(context.getRxSharedPrefForContext()), getCurrentMinutes(context.getRxSharedPrefForContext()), context)
                    } else {
                        cancelAlarmFor(3, context)
                    }
                    if (isThursdaySelected(context.getRxSharedPrefForContext())) {
                        setAlarmFor(4,  getCurrentHours(context.getRxSharedPrefForContext()), getCurrentMinutes(context.getRxSharedPrefForContext()), context)
                    } else {
                        cancelAlarmFor(4, context)
                    }
                    if (isFridaySelected(context.getRxSharedPrefForContext())) {
                        setAlarmFor(5,  getCurrentHours(context.getRxSharedPrefForContext()), getCurrentMinutes(context.getRxSharedPrefForContext()), context)
                    } else {
                        cancelAlarmFor(5, context)
                    }
                    if (isSaturdaySelected(context.getRxSharedPrefForContext())) {
                        setAlarmFor(6,  getCurrentHours(context.getRxSharedPrefForContext()), getCurrentMinutes(context.getRxSharedPrefForContext()), context)
                    } else {
                        cancelAlarmFor(6, context)
                    }
                    if (isSundaySelected(context.getRxSharedPrefForContext())) {
                        setAlarmFor(7,  getCurrentHours(context.getRxSharedPrefForContext()), getCurrentMinutes(context.getRxSharedPrefForContext()), context)
                    } else {
                        cancelAlarmFor(7, context)
                    }


                } else {
                    //Cancel All Alarms
                    cancelAlarmFor(1, context)
                    cancelAlarmFor(2, context)
                    cancelAlarmFor(3, context)
                    cancelAlarmFor(4, context)
                    cancelAlarmFor(5, context)
                    cancelAlarmFor(6, context)
                    cancelAlarmFor(7, context)
                }
            } catch (exception : Exception) { exception.toTreat() }
        }

        /**
         * Removes the alarm for one day. AlarmManager matches by the request code (the day number)
         * plus the intent's action and target class, so these must stay identical to setAlarmFor's
         * or the cancel finds nothing.
         */
        private fun cancelAlarmFor(dayOfWeek : Int, context : Context) {
            try {
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                var alarmIntent = Intent(context, RadioBroadcastReceiver::class.java)
                alarmIntent.action = RadioBroadcastReceiver.ACTION_START_RADIO

                // When no PendingIntent exists yet for this day, FLAG_UPDATE_CURRENT creates one,
                // and the cancel then has no effect.
                val pending = PendingIntent.getBroadcast(context, dayOfWeek, alarmIntent,PendingIntent.FLAG_UPDATE_CURRENT)
                alarmManager.cancel(pending)

            } catch (exception : Exception) { exception.toTreat() }
        }

        /**
         * Arms a single one-shot alarm for the next occurrence of the given day at hours:minutes.
         * Nothing in this method repeats it weekly; it stays armed only until it fires or is
         * replaced.
         */
        private fun setAlarmFor(dayOfWeek : Int, hours : Int, minutes : Int, context : Context) {
            try {
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                var alarmIntent = Intent(context, RadioBroadcastReceiver::class.java)
                alarmIntent.action = RadioBroadcastReceiver.ACTION_START_RADIO

                // Using the day number as request code gives each day its own PendingIntent; with
                // FLAG_UPDATE_CURRENT, calling again for the same day replaces the earlier alarm
                // instead of adding a second one.
                val pending = PendingIntent.getBroadcast(context, dayOfWeek, alarmIntent,PendingIntent.FLAG_UPDATE_CURRENT)

                // Days are numbered 1 (Monday) to 7 (Sunday), one behind Calendar's; the added day makes up for it
                val calendar = Calendar.getInstance()
                // Example: dayOfWeek 3 sets Calendar's TUESDAY in the current week, the added day
                // moves it to Wednesday, and hours 7, minutes 5 give Wednesday 07:05:00. If now is
                // Thursday, that moment has passed, so the next check pushes it to the following
                // Wednesday.
                calendar[Calendar.DAY_OF_WEEK] = dayOfWeek
                calendar[Calendar.HOUR_OF_DAY] = hours
                calendar[Calendar.MINUTE] = minutes
                calendar[Calendar.SECOND] = 0
                calendar.add(Calendar.DATE, 1)
                // A day already past this week rings next week
                if (calendar.timeInMillis <= System.currentTimeMillis()) calendar.add(Calendar.DATE, 7)

                // Each branch picks the strongest exact-delivery call the running API level
                // offers: setExactAndAllowWhileIdle from M on, so the alarm can still fire in
                // Doze, and setExact on KitKat up to M.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // After the week added above, the computed time is always ahead of now.
                        if (System.currentTimeMillis() < calendar.timeInMillis) alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, pending)
                    } else {
                        // Below KitKat, plain set delivers at the exact time, so no separate exact
                        // call is needed there.
                        if (System.currentTimeMillis() < calendar.timeInMillis) alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, pending)
                    }
                } else {
                    if (System.currentTimeMillis() < calendar.timeInMillis) alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, pending)
                }

            } catch (exception : Exception) { exception.toTreat() }
        }

        /**
         * Each day getter reads its own flag, with false when the key has never been written.
         */
        fun isMondaySelected(rxSharedPreferences : RxSharedPreferences) : Boolean {
            return rxSharedPreferences.getBoolean(SHARED_PREF_MONDAY_SELECTED, false).get()
        }

        fun isTuesdaySelected(rxSharedPreferences : RxSharedPreferences) : Boolean {
            return rxSharedPreferences.getBoolean(SHARED_PREF_TUESDAY_SELECTED, false).get()
        }

        fun isWednesdaySelected(rxSharedPreferences : RxSharedPreferences) : Boolean {
            return rxSharedPreferences.getBoolean(SHARED_PREF_WEDNESDAY_SELECTED, false).get()
        }

        fun isThursdaySelected(rxSharedPreferences : RxSharedPreferences) : Boolean {
            return rxSharedPreferences.getBoolean(SHARED_PREF_THURSDAY_SELECTED, false).get()
        }

        fun isFridaySelected(rxSharedPreferences : RxSharedPreferences) : Boolean {
            return rxSharedPreferences.getBoolean(SHARED_PREF_FRIDAY_SELECTED, false).get()
        }

        fun isSaturdaySelected(rxSharedPreferences : RxSharedPreferences) : Boolean {
            return rxSharedPreferences.getBoolean(SHARED_PREF_SATURDAY_SELECTED, false).get()
        }

        fun isSundaySelected(rxSharedPreferences : RxSharedPreferences) : Boolean {
            return rxSharedPreferences.getBoolean(SHARED_PREF_SUNDAY_SELECTED, false).get()
        }

        /**
         * Read by refreshAlarms to choose between arming the selected days and cancelling all of
         * them.
         */
        fun isAlarmActivated(rxSharedPreferences : RxSharedPreferences) : Boolean {
            return rxSharedPreferences.getBoolean(SHARED_PREF_IS_ALARM_ACTIVATED, false).get()
        }

        /**
         * Parses the stored string, so "07" yields 7; with nothing stored, "12" gives 12.
         */
        fun getCurrentHours(rxSharedPreferences : RxSharedPreferences) : Int {
            return rxSharedPreferences.getString(SHARED_PREF_CURRENT_TIME_HOUR, "12").get().toInt()
        }

        fun getCurrentMinutes(rxSharedPreferences : RxSharedPreferences) : Int {
            return rxSharedPreferences.getString(SHARED_PREF_CURRENT_TIME_MINUTE, "00").get().toInt()
        }

        /**
         * Joins the raw stored strings without parsing, so an unset time shows as "12:00" and a
         * stored 7 and 5 show as "07:05".
         */
        fun getCurrentTime(rxSharedPreferences : RxSharedPreferences) : String {
            return rxSharedPreferences.getString(SHARED_PREF_CURRENT_TIME_HOUR, "12").get() + ":" + rxSharedPreferences.getString(SHARED_PREF_CURRENT_TIME_MINUTE, "00").get()
        }

        /**
         * Pads to two digits so getCurrentTime shows "07" rather than "7"; 14 is stored as "14".
         * Neither setter reschedules anything.
         */
        fun setHours(hours : Int, rxSharedPreferences : RxSharedPreferences) {
            if (hours <= 9) {
                rxSharedPreferences.getString(SHARED_PREF_CURRENT_TIME_HOUR).set("0$hours")
            } else {
                rxSharedPreferences.getString(SHARED_PREF_CURRENT_TIME_HOUR).set("$hours")
            }
        }

        fun setMinutes(minutes : Int, rxSharedPreferences : RxSharedPreferences) {
            if (minutes <= 9) {
                rxSharedPreferences.getString(SHARED_PREF_CURRENT_TIME_MINUTE).set("0$minutes")
            } else {
                rxSharedPreferences.getString(SHARED_PREF_CURRENT_TIME_MINUTE).set("$minutes")
            }
        }

        /**
         * Unlike the toggles and time setters, this applies the change at once by calling
         * refreshAlarms, which then also picks up any pending day or time edits.
         */
        fun setAlarmActivated(activated : Boolean, rxSharedPreferences : RxSharedPreferences, context : Context) {
            rxSharedPreferences.getBoolean(SHARED_PREF_IS_ALARM_ACTIVATED).set(activated)
            refreshAlarms(context)
        }

        /**
         * This flips the stored flag, with a missing value read as false, so two calls restore
         * the original state. It does not reschedule anything; refreshAlarms must run for the
         * change to take effect.
         */
        fun toggleMondaySelected(rxSharedPreferences : RxSharedPreferences) {
            rxSharedPreferences.getBoolean(SHARED_PREF_MONDAY_SELECTED).set(!rxSharedPreferences.getBoolean(SHARED_PREF_MONDAY_SELECTED, false).get())
        }

        /**
         * Tuesday to Sunday flip their own keys in the same way as toggleMondaySelected, each
         * touching only its own day.
         */
        fun toggleTuesdaySelected(rxSharedPreferences : RxSharedPreferences) {
            rxSharedPreferences.getBoolean(SHARED_PREF_TUESDAY_SELECTED).set(!rxSharedPreferences.getBoolean(SHARED_PREF_TUESDAY_SELECTED, false).get())
        }

        fun toggleWednesdaySelected(rxSharedPreferences : RxSharedPreferences) {
            rxSharedPreferences.getBoolean(SHARED_PREF_WEDNESDAY_SELECTED).set(!rxSharedPreferences.getBoolean(SHARED_PREF_WEDNESDAY_SELECTED, false).get())
        }

        fun toggleThursdaySelected(rxSharedPreferences : RxSharedPreferences) {
            rxSharedPreferences.getBoolean(SHARED_PREF_THURSDAY_SELECTED).set(!rxSharedPreferences.getBoolean(SHARED_PREF_THURSDAY_SELECTED, false).get())
        }

        fun toggleFridaySelected(rxSharedPreferences : RxSharedPreferences) {
            rxSharedPreferences.getBoolean(SHARED_PREF_FRIDAY_SELECTED).set(!rxSharedPreferences.getBoolean(SHARED_PREF_FRIDAY_SELECTED, false).get())
        }

        fun toggleSaturdaySelected(rxSharedPreferences : RxSharedPreferences) {
            rxSharedPreferences.getBoolean(SHARED_PREF_SATURDAY_SELECTED).set(!rxSharedPreferences.getBoolean(SHARED_PREF_SATURDAY_SELECTED, false).get())
        }

        fun toggleSundaySelected(rxSharedPreferences : RxSharedPreferences) {
            rxSharedPreferences.getBoolean(SHARED_PREF_SUNDAY_SELECTED).set(!rxSharedPreferences.getBoolean(SHARED_PREF_SUNDAY_SELECTED, false).get())
        }
    }
}
