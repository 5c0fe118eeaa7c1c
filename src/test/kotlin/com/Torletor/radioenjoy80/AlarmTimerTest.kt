/*
 * Drives the alarm and timer screens end to end under Robolectric. Each test opens the screen from
 * the main screen's menu and sets a time through the real TimePickerDialog. It then checks the
 * alarms scheduled on the shadow AlarmManager and fires their PendingIntents to see what happens
 * when they go off. A third test checks the zero-padded text that Alarm and Timer build from hours
 * and minutes kept in the shared preferences. AppHost.boot before each test and tearDown after it
 * bracket every test, and AppHost.runFor advances the looper so posted work runs before each
 * assertion.
 */
package com.Torletor.radioenjoy80

import android.app.Activity
import android.app.AlarmManager
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.provider.Settings
import android.widget.TextView
import android.widget.ToggleButton
import androidx.appcompat.widget.SwitchCompat
import com.Torletor.radioenjoy80.alarm.entities.Alarm
import com.Torletor.radioenjoy80.host.AppHost
import com.Torletor.radioenjoy80.host.openMainWithTrack
import com.Torletor.radioenjoy80.host.tap
import com.Torletor.radioenjoy80.host.text
import com.Torletor.radioenjoy80.library.dialogs.MandatoryPermissionForAlarm
import com.Torletor.radioenjoy80.library.dialogs.TimerMinTimeDialog
import com.Torletor.radioenjoy80.services.MusicService
import com.Torletor.radioenjoy80.shared.utilities.getRxSharedPrefForContext
import com.Torletor.radioenjoy80.timer.entities.Timer
import com.Torletor.radioenjoy80.ui.alarm.AlarmActivity
import com.Torletor.radioenjoy80.ui.main.MainRadioLauncher
import com.Torletor.radioenjoy80.ui.timer.TimerActivity
import comPascal.radioenjoy80.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class AlarmTimerTest {
    @Before fun boot() = AppHost.boot()
    @After fun end() = AppHost.tearDown()

    /**
     * A getter, so it is read anew at each use and every assertion sees the alarms scheduled at
     * that moment rather than a snapshot.
     */
    private val alarms get() = shadowOf(AppHost.app.getSystemService(AlarmManager::class.java)).scheduledAlarms

    /** Picks that time in the time picker the screen's time label opens. */
    private fun pickTime(screen: Activity, hour: Int, minute: Int) {
        screen.findViewById<TextView>(R.id.time).performClick()
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        // Calling updateTime and then the positive button's onClick mirrors a user confirming the
        // picker, so the screen's time-set listener runs with these values.
        picker.updateTime(hour, minute)
        picker.onClick(picker, DialogInterface.BUTTON_POSITIVE)
        // Lets the work the listener posted to the main looper run before the caller reads the
        // screen.
        AppHost.runFor(100)
    }

    @Test
    fun alarmSchedulesOneAlarmPerSelectedDayAndOpensTheMainScreen() {
        val main = openMainWithTrack()
        // With overlay drawing refused, the alarm menu item first asks for that permission through
        // the settings screen.
        ShadowSettings.setCanDrawOverlays(false)
        shadowOf(main).clickMenuItem(R.id.menu_alarm)
        val overlay = shadowOf(main).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.action)
        // Cancelling that permission request makes the main screen show
        // MandatoryPermissionForAlarm instead of opening the alarm screen.
        shadowOf(main).receiveResult(overlay.intent, Activity.RESULT_CANCELED, null)
        AppHost.runFor(100)
        assertTrue(main.supportFragmentManager.fragments.any { it is MandatoryPermissionForAlarm })

        // Once overlay drawing is allowed, the same menu item opens AlarmActivity directly.
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(main).clickMenuItem(R.id.menu_alarm)
        val screen = AppHost.openStarted() as AlarmActivity
        // Monday to Saturday at midnight: today's time and the days before it this week are past
        for (day in listOf(R.id.day0, R.id.day1, R.id.day2, R.id.day3, R.id.day4, R.id.day5)) {
            screen.findViewById<ToggleButton>(day).performClick()
        }
        assertTrue(screen.findViewById<ToggleButton>(R.id.day2).isChecked)
        pickTime(screen, 0, 0)
        assertEquals("00:00", screen.text(R.id.time))
        // Choosing days and a time schedules nothing while the switch is off.
        assertTrue(alarms.isEmpty())

        val onOff = screen.findViewById<SwitchCompat>(R.id.on_off_switch)
        val locale = Locale.getDefault()
        // The default locale decides which day starts the week. It is restored in finally, even
        // when an assertion fails, so later tests run under the original locale.
        try {
            // weeks begin on Sunday, then on Monday
            for (weekLocale in listOf(Locale.US, Locale.FRANCE)) {
                Locale.setDefault(weekLocale)
                tap(onOff)
                assertTrue(Alarm.isAlarmActivated(AppHost.app.getRxSharedPrefForContext()))
                // Each scheduled alarm must fall on one of the six chosen days, at 00:00, and in
                // the future. Days already past roll to next week; for example, on a Wednesday,
                // Monday's alarm is set for the following Monday.
                val days = alarms.map { Calendar.getInstance().apply { timeInMillis = it.triggerAtTime } }
                assertEquals((Calendar.MONDAY..Calendar.SATURDAY).toSet(), days.map { it[Calendar.DAY_OF_WEEK] }.toSet())
                assertTrue(days.all { it[Calendar.HOUR_OF_DAY] == 0 && it[Calendar.MINUTE] == 0 && it.timeInMillis > System.currentTimeMillis() })
                // Switching off cancels every alarm, so the next locale starts from none.
                tap(onOff)
                assertTrue(alarms.isEmpty())
            }
        } finally {
            Locale.setDefault(locale)
        }

        // Switching on again and firing the first alarm's PendingIntent acts as the alarm going
        // off. It must open MainRadioLauncher and show the alarm toast.
        tap(onOff)
        alarms.first().operation!!.send()
        AppHost.runFor(200)
        assertEquals(MainRadioLauncher::class.java.name, shadowOf(AppHost.app).nextStartedActivity.component!!.className)
        assertEquals(AppHost.app.getString(R.string.activity_alarm_occured), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun timerRefusesFiveMinutesThenStopsTheRadioAtItsEnd() {
        val main = openMainWithTrack()
        shadowOf(main).clickMenuItem(R.id.menu_timer)
        val screen = AppHost.openStarted() as TimerActivity
        // The timer screen starts at 30 minutes.
        assertEquals("00h30m", screen.text(R.id.time))
        pickTime(screen, 0, 5)
        // Five minutes is refused: TimerMinTimeDialog appears and the label still reads 00h30m.
        assertTrue(screen.supportFragmentManager.fragments.any { it is TimerMinTimeDialog })
        assertEquals("00h30m", screen.text(R.id.time))
        // One hour and two minutes is accepted and shown as 01h02m.
        pickTime(screen, 1, 2)
        assertEquals("01h02m", screen.text(R.id.time))

        val start = System.currentTimeMillis()
        tap(screen.findViewById<SwitchCompat>(R.id.on_off_switch))
        val stop = alarms.single()
        // The single stop alarm must fire 62 minutes after start, that is 3,720,000 ms, up to
        // 3,780,000 ms. The extra minute absorbs time passing between reading start and
        // scheduling.
        assertTrue(stop.triggerAtTime - start in 62 * 60_000L..63 * 60_000L)

        // Firing it stops MusicService, finishes the main screen, shows the timer toast, clears
        // the timer flag and leaves no alarm.
        stop.operation!!.send()
        AppHost.runFor(300)
        assertFalse(MusicService.isRunning)
        assertTrue(main.isFinishing)
        assertEquals(AppHost.app.getString(R.string.activity_timer_occured), ShadowToast.getTextOfLatestToast())
        assertFalse(Timer.isTimerActivated(AppHost.app.getRxSharedPrefForContext()))
        assertTrue(alarms.isEmpty())
    }

    @Test
    fun storedTimesAreZeroPadded() {
        // Only the preferences are used here; no screen is opened.
        val preferences = AppHost.app.getRxSharedPrefForContext()
        // Hours 7 and minutes 5 must read 07:05, with a leading zero added to each part below ten.
        Alarm.setHours(7, preferences)
        Alarm.setMinutes(5, preferences)
        assertEquals("07:05", Alarm.getCurrentTime(preferences))
        Alarm.setHours(12, preferences)
        Alarm.setMinutes(30, preferences)
        assertEquals("12:30", Alarm.getCurrentTime(preferences))
        // Timer text uses h and m instead of a colon. Zero hours and nine minutes become 00h09m,
        // and getCurrentMinutes gives 9.
        Timer.setHours(0, preferences)
        Timer.setMinutes(9, preferences)
        assertEquals("00h09m", Timer.getCurrentTime(preferences))
        assertEquals(9, Timer.getCurrentMinutes(preferences))
    }
}
