/*
 * Shows and edits one alarm's settings: seven day toggles, a time label that opens a time picker,
 * and an on/off switch. Each control writes through Alarm using the object from
 * getRxSharedPrefForContext. The screen then re-reads values from Alarm rather than trusting the
 * widget's own state, so what is shown follows what Alarm returns. After each day or time change,
 * Alarm.refreshAlarms is called with this activity. The isSwitchCompatActive field links a touch
 * listener to the switch's change listener so that only changes that start with a touch are saved,
 * and the entry points pass their exceptions to toTreat.
 */
package com.Torletor.radioenjoy80.ui.alarm

import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.CompoundButton
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast
import android.widget.ToggleButton

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat

import com.Torletor.radioenjoy80.alarm.entities.Alarm
import com.Torletor.radioenjoy80.library.extensions.toTreat
import com.Torletor.radioenjoy80.shared.Constantes
import com.Torletor.radioenjoy80.shared.utilities.getRxSharedPrefForContext

import comPascal.radioenjoy80.BuildConfig
import comPascal.radioenjoy80.R

/**
 * Holds no alarm data itself; apart from the switch touch flag, every value it shows is read from
 * Alarm each time a control changes.
 */
class AlarmActivity : AppCompatActivity() {

    companion object {

        // /////////////////////////////////////////////////////////////////
        // STATIC
        // /////////////////////////////////////////////////////////////////
        private val TAG = AlarmActivity::class.java.simpleName

        /**
         * Launches this screen with a plain explicit Intent that has no extra flags or data; any
         * exception from startActivity, such as ActivityNotFoundException, goes to toTreat instead
         * of reaching the caller.
         */
        fun start(context: Context) {
            try {
                context.startActivity(Intent(context, AlarmActivity::class.java))
            } catch (e: Exception) {
                e.toTreat()
            }
        }
    }

    // /////////////////////////////////////////////////////////////////
    // PRIVATE
    // /////////////////////////////////////////////////////////////////
    private var isSwitchCompatActive = false

    // /////////////////////////////////////////////////////////////////
    // OVERRIDES
    // /////////////////////////////////////////////////////////////////
    override fun onCreate(savedInstanceState: Bundle?) {
        // The whole setup runs inside one try block, so an exception at any step skips every later
        // step and leaves the screen only partly wired.
        try {
            super.onCreate(savedInstanceState)

            supportActionBar?.setTitle(R.string.activity_alarm_title)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            // Must come before every findViewById below, since those lookups search this layout;
            // an id missing from it would throw when its listener is set.
            setContentView(R.layout.item_expanded_alarm)
            // Each day button runs the same three steps in order: flip that day's selection
            // through Alarm, redraw all seven buttons from Alarm's values, then call
            // Alarm.refreshAlarms with the new selection in place; day0 is Monday through day6
            // Sunday.
            findViewById<ToggleButton>(R.id.day0).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    Alarm.toggleMondaySelected(getRxSharedPrefForContext(this@AlarmActivity))
                    // Redrawing after the toggle overwrites the checked state the ToggleButton set
                    // on its own when clicked, so the button shows what Alarm now reports.
                    this@AlarmActivity.refreshDayToggleButtons()
                    Alarm.refreshAlarms(this@AlarmActivity)
                }
            })

            findViewById<ToggleButton>(R.id.day1).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    Alarm.toggleTuesdaySelected(getRxSharedPrefForContext(this@AlarmActivity))
                    this@AlarmActivity.refreshDayToggleButtons()
                    Alarm.refreshAlarms(this@AlarmActivity)
                }
            })

            findViewById<ToggleButton>(R.id.day2).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    Alarm.toggleWednesdaySelected(getRxSharedPrefForContext(this@AlarmActivity))
                    this@AlarmActivity.refreshDayToggleButtons()
                    Alarm.refreshAlarms(this@AlarmActivity)
                }
            })

            findViewById<ToggleButton>(R.id.day3).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    Alarm.toggleThursdaySelected(getRxSharedPrefForContext(this@AlarmActivity))
                    this@AlarmActivity.refreshDayToggleButtons()
                    Alarm.refreshAlarms(this@AlarmActivity)
                }
            })

            findViewById<ToggleButton>(R.id.day4).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    Alarm.toggleFridaySelected(getRxSharedPrefForContext(this@AlarmActivity))
                    this@AlarmActivity.refreshDayToggleButtons()
                    Alarm.refreshAlarms(this@AlarmActivity)
                }
            })

            findViewById<ToggleButton>(R.id.day5).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    Alarm.toggleSaturdaySelected(getRxSharedPrefForContext(this@AlarmActivity))
                    this@AlarmActivity.refreshDayToggleButtons()
                    Alarm.refreshAlarms(this@AlarmActivity)
                }
            })

            findViewById<ToggleButton>(R.id.day6).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    Alarm.toggleSundaySelected(getRxSharedPrefForContext(this@AlarmActivity))
                    this@AlarmActivity.refreshDayToggleButtons()
                    Alarm.refreshAlarms(this@AlarmActivity)
                }
            })
            // Called once after the listeners are attached so the buttons start from the saved
            // selection rather than the layout defaults.
            refreshDayToggleButtons()

            val time = findViewById<TextView>(R.id.time)
            // The label shows the string from Alarm.getCurrentTime as is, with no formatting of
            // its own.
            time.text = Alarm.getCurrentTime(getRxSharedPrefForContext(this))
            findViewById<TextView>(R.id.time).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    val timePickerDialog: TimePickerDialog
                    // The picker always opens at 12:00 in 24-hour mode, whatever time is currently
                    // stored.
                    timePickerDialog = TimePickerDialog(this@AlarmActivity, object : TimePickerDialog.OnTimeSetListener {
                        override fun onTimeSet(timePicker: TimePicker?, selectedHour: Int, selectedMinute: Int) {
                            // Hours and minutes are stored by two separate calls, and the label is
                            // then re-read from Alarm.getCurrentTime. Picking 7 and 5 therefore
                            // shows whatever getCurrentTime returns once hour 7 and minute 5 are
                            // set, not the picker's raw numbers.
                            Alarm.setHours(selectedHour, getRxSharedPrefForContext(this@AlarmActivity))
                            Alarm.setMinutes(selectedMinute, getRxSharedPrefForContext(this@AlarmActivity))
                            val time = this@AlarmActivity.findViewById<TextView>(R.id.time)
                            time.text = Alarm.getCurrentTime(getRxSharedPrefForContext(this@AlarmActivity))
                            // Runs only after both fields are set, so refreshAlarms never sees a
                            // new hour paired with the old minute.
                            Alarm.refreshAlarms(this@AlarmActivity)
                        }
                    }, 12, 0, true)
                    timePickerDialog.show()
                }
            })

            val onOffSwitch = findViewById<SwitchCompat>(R.id.on_off_switch)
            // The switch is set here before its change listener exists, so this initial value does
            // not reach setAlarmActivated.
            onOffSwitch.isChecked = Alarm.isAlarmActivated(getRxSharedPrefForContext(this))
            // Marks the next checked change as coming from the user rather than from code
            findViewById<SwitchCompat>(R.id.on_off_switch)?.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(view: View?, event: MotionEvent?): Boolean {
                    // Returning false leaves the touch unconsumed, so the switch still toggles
                    // normally; the flag only records that the coming change began with a touch.
                    this@AlarmActivity.isSwitchCompatActive = true
                    return false
                }
            })

            findViewById<SwitchCompat>(R.id.on_off_switch).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    // A change not preceded by a touch leaves the flag false and is ignored, with
                    // no toast and nothing stored. For example, a touch that turns the switch on
                    // sets the flag, so this branch shows the activated toast, clears the flag and
                    // stores true.
                    if (this@AlarmActivity.isSwitchCompatActive) {
                        if (isChecked) {
                            Toast.makeText(this@AlarmActivity, R.string.activity_alarm_activated, Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(this@AlarmActivity, R.string.activity_alarm_desactivated, Toast.LENGTH_SHORT).show()
                        }
                        // Clearing the flag before storing means each touch lets through at most
                        // one saved change.
                        this@AlarmActivity.isSwitchCompatActive = false
                        Alarm.setAlarmActivated(isChecked, getRxSharedPrefForContext(this@AlarmActivity), this@AlarmActivity)
                    }
                }
            })


            // This styling applies only to these two flavors; in the others the default action bar
            // and window colors stay.
            if (BuildConfig.FLAVOR == Constantes.FLAVOR_SLOWLY_RADIO
                || BuildConfig.FLAVOR == Constantes.FLAVOR_DEMO) {
                // setStatusBarColor and setNavigationBarColor exist only from API 21, hence the
                // guard; on older devices only the action bar background below changes.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    val newDrawable = ContextCompat.getDrawable(this, R.drawable.slowly_gradient_action_bar)
                    // The window must have this flag to draw the system bar backgrounds itself, or
                    // the transparent colors set next would not take effect; with transparent
                    // bars, the gradient set as the window background shows behind them.
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                    window.setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent))
                    window.setNavigationBarColor(ContextCompat.getColor(this, android.R.color.transparent))
                    window.setBackgroundDrawable(newDrawable)
                }
                // This sits outside the version check, so the action bar gets the gradient on
                // every API level for these two flavors.
                supportActionBar?.setBackgroundDrawable(ContextCompat.getDrawable(this,
                        R.drawable.slowly_gradient_action_bar))
            }
        } catch (e: Exception) {
            // Exceptions here go to toTreat and the activity stays open with whatever setup had
            // finished before the failure.
            e.toTreat()
        }
    }



    /**
     * Rebuilds all seven day buttons from Alarm's is...Selected getters and can be called again
     * after any change to resync the screen.
     */
    private fun refreshDayToggleButtons() {
        try {
            // Text, textOn and textOff all get the same day name, so the label stays the day name
            // in both states instead of the ToggleButton's default on/off wording.
            findViewById<ToggleButton>(R.id.day0).setText(R.string.day_monday)
            findViewById<ToggleButton>(R.id.day0).setTextOn(getString(R.string.day_monday))
            findViewById<ToggleButton>(R.id.day0).setTextOff(getString(R.string.day_monday))
            // A selected day gets main_slowly_color text and an unselected one white; the checked
            // state and the color are set in the same branch so they always agree.
            if (Alarm.isMondaySelected(getRxSharedPrefForContext(this))) {
                findViewById<ToggleButton>(R.id.day0).setChecked(true)
                findViewById<ToggleButton>(R.id.day0).setTextColor(ContextCompat.getColor(this, R.color.main_slowly_color))
            } else {
                findViewById<ToggleButton>(R.id.day0).setChecked(false)
                findViewById<ToggleButton>(R.id.day0).setTextColor(ContextCompat.getColor(this, android.R.color.white))
            }

            findViewById<ToggleButton>(R.id.day1).setText(R.string.day_tuesday)
            findViewById<ToggleButton>(R.id.day1).setTextOn(getString(R.string.day_tuesday))
            findViewById<ToggleButton>(R.id.day1).setTextOff(getString(R.string.day_tuesday))
            if (Alarm.isTuesdaySelected(getRxSharedPrefForContext(this))) {
                findViewById<ToggleButton>(R.id.day1).setChecked(true)
                findViewById<ToggleButton>(R.id.day1).setTextColor(ContextCompat.getColor(this, R.color.main_slowly_color))
            } else {
                findViewById<ToggleButton>(R.id.day1).setChecked(false)
                findViewById<ToggleButton>(R.id.day1).setTextColor(ContextCompat.getColor(this, android.R.color.white))
            }

            findViewById<ToggleButton>(R.id.day2).setText(R.string.day_wednesday)
            findViewById<ToggleButton>(R.id.day2).setTextOn(getString(R.string.day_wednesday))
            findViewById<ToggleButton>(R.id.day2).setTextOff(getString(R.string.day_wednesday))
            if (Alarm.isWednesdaySelected(getRxSharedPrefForContext(this))) {
                findViewById<ToggleButton>(R.id.day2).setChecked(true)
                findViewById<ToggleButton>(R.id.day2).setTextColor(ContextCompat.getColor(this, R.color.main_slowly_color))
            } else {
                findViewById<ToggleButton>(R.id.day2).setChecked(false)
                findViewById<ToggleButton>(R.id.day2).setTextColor(ContextCompat.getColor(this, android.R.color.white))
            }

            findViewById<ToggleButton>(R.id.day3).setText(R.string.day_thursday)
            findViewById<ToggleButton>(R.id.day3).setTextOn(getString(R.string.day_thursday))
            findViewById<ToggleButton>(R.id.day3).setTextOff(getString(R.string.day_thursday))
            if (Alarm.isThursdaySelected(getRxSharedPrefForContext(this))) {
                findViewById<ToggleButton>(R.id.day3).setChecked(true)
                findViewById<ToggleButton>(R.id.day3).setTextColor(ContextCompat.getColor(this, R.color.main_slowly_color))
            } else {
                findViewById<ToggleButton>(R.id.day3).setChecked(false)
                findViewById<ToggleButton>(R.id.day3).setTextColor(ContextCompat.getColor(this, android.R.color.white))
            }

            findViewById<ToggleButton>(R.id.day4).setText(R.string.day_friday)
            findViewById<ToggleButton>(R.id.day4).setTextOn(getString(R.string.day_friday))
            findViewById<ToggleButton>(R.id.day4).setTextOff(getString(R.string.day_friday))
            if (Alarm.isFridaySelected(getRxSharedPrefForContext(this))) {
                findViewById<ToggleButton>(R.id.day4).setChecked(true)
                findViewById<ToggleButton>(R.id.day4).setTextColor(ContextCompat.getColor(this, R.color.main_slowly_color))
            } else {
                findViewById<ToggleButton>(R.id.day4).setChecked(false)
                findViewById<ToggleButton>(R.id.day4).setTextColor(ContextCompat.getColor(this, android.R.color.white))
            }

            findViewById<ToggleButton>(R.id.day5).setText(R.string.day_saturday)
            findViewById<ToggleButton>(R.id.day5).setTextOn(getString(R.string.day_saturday))
            findViewById<ToggleButton>(R.id.day5).setTextOff(getString(R.string.day_saturday))
            if (Alarm.isSaturdaySelected(getRxSharedPrefForContext(this))) {
                findViewById<ToggleButton>(R.id.day5).setChecked(true)
                findViewById<ToggleButton>(R.id.day5).setTextColor(ContextCompat.getColor(this, R.color.main_slowly_color))
            } else {
                findViewById<ToggleButton>(R.id.day5).setChecked(false)
                findViewById<ToggleButton>(R.id.day5).setTextColor(ContextCompat.getColor(this, android.R.color.white))
            }

            findViewById<ToggleButton>(R.id.day6).setText(R.string.day_sunday)
            findViewById<ToggleButton>(R.id.day6).setTextOn(getString(R.string.day_sunday))
            findViewById<ToggleButton>(R.id.day6).setTextOff(getString(R.string.day_sunday))
            if (Alarm.isSundaySelected(getRxSharedPrefForContext(this))) {
                findViewById<ToggleButton>(R.id.day6).setChecked(true)
                findViewById<ToggleButton>(R.id.day6).setTextColor(ContextCompat.getColor(this, R.color.main_slowly_color))
            } else {
                findViewById<ToggleButton>(R.id.day6).setChecked(false)
                findViewById<ToggleButton>(R.id.day6).setTextColor(ContextCompat.getColor(this, android.R.color.white))
            }
        } catch (e: Exception) {
            // One try covers all seven days, so an exception on one day leaves the later days
            // unrefreshed.
            e.toTreat()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The up arrow enabled in onCreate just finishes this activity and reports the item as
            // handled.
            android.R.id.home -> {
                finish()
                true
            }
            else -> {
                // Every other item goes to the default handling.
                return super.onOptionsItemSelected(item)
            }
        }
    }
}
