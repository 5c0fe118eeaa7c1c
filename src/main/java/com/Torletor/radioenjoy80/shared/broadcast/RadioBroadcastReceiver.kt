/*
 * Handles the alarm and timer broadcasts. The start action opens the main launcher activity in a
 * new task. The stop action posts a `DestroyEventMessage` on the default EventBus and stores the
 * timer as deactivated. Each action shows a long toast, and any exception goes to `toTreat`.
 */
package com.Torletor.radioenjoy80.shared.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.Torletor.radioenjoy80.library.extensions.toTreat
import com.Torletor.radioenjoy80.shared.eventbus.DestroyEventMessage
import com.Torletor.radioenjoy80.shared.utilities.getRxSharedPrefForContext
import com.Torletor.radioenjoy80.timer.entities.Timer
import com.Torletor.radioenjoy80.ui.main.MainRadioLauncher
import comPascal.radioenjoy80.R
import org.greenrobot.eventbus.EventBus

class RadioBroadcastReceiver : BroadcastReceiver() {

    companion object {
        private val TAG = RadioBroadcastReceiver::class.java.name

        val ACTION_START_RADIO = "ACTION_START_RADIO"
        val ACTION_STOP_RADIO = "ACTION_STOP_RADIO"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        try {
            val action = intent?.action
            // A null or unrecognised action matches neither branch and does nothing.
            if(action == ACTION_START_RADIO) {
                // With a null context the method returns before launching. Starting an activity
                // from a receiver needs `FLAG_ACTIVITY_NEW_TASK` because there is no calling
                // activity task.
                context ?: return
                val myIntent = Intent(context, MainRadioLauncher::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(myIntent)
                Toast.makeText(context, R.string.activity_alarm_occured, Toast.LENGTH_LONG).show()
            } else if(action == ACTION_STOP_RADIO) {
                EventBus.getDefault().post(DestroyEventMessage())
                Toast.makeText(context, R.string.activity_timer_occured, Toast.LENGTH_LONG).show()
                context?.let {
                    // Saves the timer as off through the rx shared preferences obtained from this
                    // context.
                    Timer.setTimerActivated(false, context.getRxSharedPrefForContext(), context)
                }
            }
        }
        catch (e: Exception) {
            e.toTreat()
        }
    }

}
