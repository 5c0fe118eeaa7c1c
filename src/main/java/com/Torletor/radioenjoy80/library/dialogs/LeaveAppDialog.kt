package com.Torletor.radioenjoy80.library.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.Torletor.radioenjoy80.library.extensions.toTreat
import comPascal.radioenjoy80.R

/**
 * Asks the user to confirm leaving the application.
 */
class LeaveAppDialog : DialogFragment() {
    private val TAG = "LeaveAppDialog"

    /**
     * Invoked when the dialog wants to be created, here we build the alert dialog
     * and its buttons.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(getString(R.string.quitter_dialog_title))
        builder.setMessage(getString(R.string.quitter_dialog_description))
        // No callback will be triggered
        builder.setNegativeButton(getString(android.R.string.no)) { _: DialogInterface, _: Int ->
        }
        // Run the callback to quit
        builder.setPositiveButton(getString(android.R.string.yes)) { _: DialogInterface, _: Int ->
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
         * Creates the dialog with the callback to run on confirmation.
         */
        fun newInstance(callbackArg: () -> Unit): LeaveAppDialog {
            val fragment = LeaveAppDialog()
            fragment.callback = callbackArg
            return fragment
        }
    }
}
