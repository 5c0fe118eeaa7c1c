package com.Torletor.radioenjoy80.library.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.Torletor.radioenjoy80.library.extensions.toTreat
import comPascal.radioenjoy80.R

/**
 * A blocking notice about a required permission: it cannot be cancelled, and only OK closes it.
 */
class MandatoryPermissionForAlarm : DialogFragment() {
    /**
     * Invoked when the dialog wants to be created, here we build the alert dialog
     * and its button.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(getString(android.R.string.dialog_alert_title))
        builder.setMessage(getString(R.string.activity_splashscreen_mandatory_permission_for_alarm))
        // Without this, back or an outside tap would close the dialog without running the
        // callback.
        this.isCancelable = false
        // Callback will be triggered upon OK button clicked
        builder.setPositiveButton(getString(android.R.string.ok)) { _: DialogInterface, _: Int ->
            callback?.run { this.invoke() }
        }
        // Here we're going to create the dialog
        return builder.create()
    }

    /**
     * The callback to invoke or not depending on the button onClick
     */
    private var callback : (() -> Unit)? = {}

    /**
     * Releases the callback when the fragment is destroyed.
     */
    override fun onDestroy() {
        try {
            super.onDestroy()

            // Clear the callback reference
            callback = null
        } catch (e: Exception){
            e.toTreat()
        }
    }

    companion object {
        /**
         * Creates the dialog with the callback to run when OK is clicked.
         */
        fun newInstance(callbackArg: () -> Unit): MandatoryPermissionForAlarm {
            val fragment = MandatoryPermissionForAlarm()
            fragment.callback = callbackArg
            return fragment
        }
    }
}
