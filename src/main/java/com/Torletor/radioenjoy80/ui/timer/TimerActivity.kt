/*
 * Screen for viewing and changing a timer kept in the shared preferences returned by
 * getRxSharedPrefForContext. On creation it reads the on/off state and the time text from Timer,
 * then wires the switch and the time label so user changes are written back through Timer. Tapping
 * the time opens a 24-hour picker. An accepted value is saved as hours, then minutes; then the
 * label is refreshed and Timer.refreshTimer is called. For two build flavors the window and action
 * bar also get a gradient background.
 */
package com.Torletor.radioenjoy80.ui.timer

import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat

import com.Torletor.radioenjoy80.library.dialogs.DialogsManager
import com.Torletor.radioenjoy80.library.dialogs.TimerMinTimeDialog
import com.Torletor.radioenjoy80.library.extensions.toTreat
import com.Torletor.radioenjoy80.shared.Constantes
import com.Torletor.radioenjoy80.shared.utilities.getRxSharedPrefForContext
import com.Torletor.radioenjoy80.timer.entities.Timer

import comPascal.radioenjoy80.BuildConfig
import comPascal.radioenjoy80.R

class TimerActivity : AppCompatActivity() {

    /**
     * Set by a touch on the switch and cleared once the resulting change is handled, so only
     * user-driven toggles show a toast and are saved. A check change with no touch before it is
     * ignored.
     */
    private var isSwitchCompatActive = false

    companion object {
        private val TAG = TimerActivity::class.java.simpleName

        /**
         * Launches this screen from any context; a failure to start it goes to toTreat instead of
         * propagating.
         */
        fun start(context: Context){
            try {
                context.startActivity(Intent(context, TimerActivity::class.java))
            }catch (e: Exception){
                e.toTreat()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            supportActionBar?.setTitle(R.string.activity_timer_title)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            setContentView(R.layout.item_expanded_timer)

            // The saved state is applied before the change listener is attached, so this first
            // assignment triggers no toast and no save.
            findViewById<SwitchCompat>(R.id.on_off_switch)?.isChecked = Timer.isTimerActivated(this.getRxSharedPrefForContext())

            findViewById<SwitchCompat>(R.id.on_off_switch)?.setOnTouchListener { _, _ ->
                isSwitchCompatActive = true
                // Returning false leaves the touch unconsumed, so the switch still toggles
                // normally after the flag is set.
                false
            }

            findViewById<SwitchCompat>(R.id.on_off_switch).setOnCheckedChangeListener { _, isChecked ->
                if(isSwitchCompatActive){
                    if(isChecked){
                        Toast.makeText(this,R.string.activity_timer_activated,Toast.LENGTH_SHORT).show()
                    }else{
                        Toast.makeText(this,R.string.activity_timer_desactivated,Toast.LENGTH_SHORT).show()
                    }
                    isSwitchCompatActive = false
                    Timer.setTimerActivated(isChecked,this.getRxSharedPrefForContext(),this)
                }
            }



            findViewById<TextView>(R.id.time).text = Timer.getCurrentTime(this.getRxSharedPrefForContext())

            findViewById<View>(R.id.time).setOnClickListener {

                // The picker always opens at 0:30 in 24-hour mode, whatever time is saved, and the
                // chosen hour and minute are read as a duration.
                val timePickerDialog = TimePickerDialog(
                        this,
                        object : TimePickerDialog.OnTimeSetListener{
                            override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
                                // A duration of 5 minutes or less (0:05) shows the
                                // minimum-time dialog and is not saved; 2:03 is kept.
                                if(hourOfDay==0 && minute<=5){
                                    val dialogsManager = DialogsManager(supportFragmentManager)
                                    // The dialog gets the manager's dismiss method as its close
                                    // action. Nothing is stored in this branch, so the previous
                                    // time stays.
                                    dialogsManager.showDialogWithId(TimerMinTimeDialog.newInstance(dialogsManager::dismissCurrentlyShownDialog),"")
                                }else {
                                    Timer.setHours(hourOfDay, this@TimerActivity.getRxSharedPrefForContext())
                                    Timer.setMinutes(minute,this@TimerActivity.getRxSharedPrefForContext())
                                    findViewById<TextView>(R.id.time).text = Timer.getCurrentTime(this@TimerActivity.getRxSharedPrefForContext())

                                    // Called only after both setters have run and the label shows
                                    // the new value.
                                    Timer.refreshTimer(this@TimerActivity)
                                }
                            }},
                        0,30,true
                )

                timePickerDialog.show()


            }

            // This block runs only for these two flavors.
            if (BuildConfig.FLAVOR == Constantes.FLAVOR_SLOWLY_RADIO || BuildConfig.FLAVOR == Constantes.FLAVOR_DEMO) {
                // Window bar colors exist only from API 21, so older devices get just the action
                // bar gradient set below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    val gradientDrawable = ContextCompat.getDrawable(this, R.drawable.slowly_gradient_action_bar)
                    // This flag is required for the status and navigation bar colors below to be
                    // drawn. With both bars transparent, the gradient set as the window background
                    // shows behind them.
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                    window.statusBarColor = ContextCompat.getColor(this, android.R.color.transparent)
                    window.navigationBarColor = ContextCompat.getColor(this, android.R.color.transparent)
                    window.setBackgroundDrawable(gradientDrawable)
                }

                supportActionBar?.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.slowly_gradient_action_bar))
            }

        } catch (e: Exception) {
            // Any exception during setup lands here and is not rethrown, leaving the screen as far
            // as setup got.
            e.toTreat()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The up arrow enabled in onCreate simply closes this screen.
            android.R.id.home -> {
                finish()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }
}
