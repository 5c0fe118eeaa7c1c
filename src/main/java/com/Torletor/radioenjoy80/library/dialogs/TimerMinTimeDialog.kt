/*
 * Shows an alert dialog with a fixed title, a message from resources and one OK button that runs a
 * caller-supplied callback. newInstance stores the callback on the fragment before it is shown,
 * onCreateDialog wires it to the button, and onDestroy drops it, reporting any exception through
 * toTreat.
 */
package com.Torletor.radioenjoy80.library.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.Torletor.radioenjoy80.library.extensions.toTreat
import comPascal.radioenjoy80.R

class TimerMinTimeDialog : DialogFragment() {

    /**
     * Starts as an empty lambda, so OK does nothing when newInstance was not used; it becomes null
     * only in onDestroy, hence the safe call below.
     */
    private var callback: (() -> Unit)? = {}

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        builder.setTitle(getString(android.R.string.dialog_alert_title))
        builder.setMessage(getString(R.string.activity_timer_lower_value))
        builder.setPositiveButton(getString(android.R.string.ok)) { _, _ ->
            callback?.invoke()
        }
        return builder.create()
    }

    override fun onDestroy() {
        try {
            super.onDestroy()
            callback = null
        } catch (e: Exception) {
            e.toTreat()
        }
    }

    companion object {
        fun newInstance(callbackArg: () -> Unit): TimerMinTimeDialog {
            val fragment = TimerMinTimeDialog()
            fragment.callback = callbackArg
            return fragment
        }
    }
}
