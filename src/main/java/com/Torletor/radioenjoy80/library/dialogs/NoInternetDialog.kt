package com.Torletor.radioenjoy80.library.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.Torletor.radioenjoy80.library.extensions.toTreat
import comPascal.radioenjoy80.R

/**
 * Tells the user there is no internet connection. It stays cancelable, so the callback runs only
 * when OK is pressed.
 */
class NoInternetDialog : DialogFragment() {

    /**
     * Invoked when the dialog wants to be created, here we build the alert dialog
     * and its button.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(getString(R.string.no_internet_dialog_title))
        builder.setMessage(getString(R.string.no_internet_dialog_description))

        // Back or an outside tap closes the dialog without calling the callback.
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
        fun newInstance(callbackArg: () -> Unit): NoInternetDialog {
            val fragment = NoInternetDialog()
            fragment.callback = callbackArg
            return fragment
        }
    }
}
