package com.Torletor.radioenjoy80.library.dialogs

import android.os.Bundle
import android.text.TextUtils
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.Torletor.radioenjoy80.library.extensions.toTreat

/**
 * This class helps to manage the shown android dialogs and avoid displaying two at the
 * same time.
 *
 * Normally this situation shouldn't happen but if two dialogs are shown at the same time, if one is
 * dismissed the other one is dismissed too and if the caller does not expect this it may throw
 * exceptions and produce crashes.
 *
 * Constructor.
 *
 * @param mFragmentManager the needed fragment manager to handle the dialogs. Getting it from
 *        an activity or a fragment is good.
 */
class DialogsManager(private val mFragmentManager: FragmentManager) {

    private val TAG = "DialogsManager"
    companion object {
        /**
         * Argument bundle key name used to identify dialog.
         */
        val ARGUMENT_DIALOG_ID = "ARGUMENT_DIALOG_ID"
        /**
         * Identifier of the DialogFragment inside a fragment manager. Simply used to get the instance
         * of this dialog showed.
         */
        private val DIALOG_FRAGMENT_TAG = "DIALOG_FRAGMENT_TAG"
    }

    /**
     * The actual shown dialog.
     */
    var currentlyShownDialog : DialogFragment? = null
        private set

    /**
     * Recovers a dialog already added under the shared tag, for example after the activity is
     * recreated, so the new manager can still dismiss it and report its id.
     */
    init {
        try {
            // At the creation of this object, get the current shown dialog
            val fragment = mFragmentManager.findFragmentByTag(DIALOG_FRAGMENT_TAG)
            // A tag lookup can return any fragment type, so only a DialogFragment is kept as the
            // current dialog.
            if(fragment != null && DialogFragment::class.java.isAssignableFrom(fragment.javaClass)) {
                currentlyShownDialog = fragment as? DialogFragment
            }
        } catch (e: Exception){
            e.toTreat()
        }
    }

    /**
     * Get the id of the currently shown dialog.
     *
     * @return the shown dialog id, an empty string otherwise.
     */
    fun getCurrentlyShownDialogId() : String {
        // An empty string stands for "no dialog or no id"; callers must not register a dialog
        // under an empty id.
        var dialogId = ""
        if (currentlyShownDialog != null
                && currentlyShownDialog?.arguments != null
                && currentlyShownDialog?.arguments?.containsKey(ARGUMENT_DIALOG_ID)!!) {
            dialogId = currentlyShownDialog?.arguments?.getString(ARGUMENT_DIALOG_ID) ?: ""
        }
        return dialogId
    }

    /**
     * Check if a specific dialog is currently shown by checking its id.
     *
     * @param id the id of the dialog to check.
     *
     * @return true if this dialog is currenlty shown, false otherwise.
     */
    fun isDialogCurrentlyShown(id : String) : Boolean {
        var isDialogShown = false
        try {
            val currentShownId = getCurrentlyShownDialogId()
            // The empty check makes an empty id never match, even when the current dialog has no
            // id.
            if (!TextUtils.isEmpty(currentShownId) && currentShownId == id) {
                isDialogShown = true
            }
        } catch (e: Exception){
            e.toTreat()
        }
        return isDialogShown
    }

    /**
     * Dismiss the current dialog.
     */
    fun dismissCurrentlyShownDialog() {
        try {
            // Does nothing when no dialog is tracked, so it is fine to call before every show.
            currentlyShownDialog?.run {
                // dismiss the dialog but don't forget to remove its reference
                dismissAllowingStateLoss()
                currentlyShownDialog = null
            }
        } catch (e: Exception){
            e.toTreat()
        }
    }

    /**
     * This will dismiss the currently shown dialog (if any) and show the new given dialog with
     * the given id.
     *
     * @param dialog the dialog to show.
     * @param id the id to associate with the dialog to display.
     */
    fun showDialogWithId(dialog : DialogFragment, id: String) {
        try {
            // Dismissing first keeps at most one dialog under the shared tag, since dismissing one
            // of two stacked dialogs would also close the other.
            dismissCurrentlyShownDialog()
            setId(dialog, id)
            showDialog(dialog)
        } catch (e: Exception){
            e.toTreat()
        }

    }

    /**
     * Associate the given id to the given DialogFragment
     *
     * @param dialog the dialog to set with the associated id.
     * @param id the id to associate.
     */
    private fun setId(dialog : DialogFragment, id: String) {
        try {
            // Existing arguments are reused so values the caller already put in the bundle are
            // kept next to the id.
            var bundleArgs = dialog.arguments
            bundleArgs = when (bundleArgs) {
                null -> {
                    Bundle(1)
                }
                else -> {
                    bundleArgs
                }
            }
            // Must run before the dialog is added, because arguments cannot be set once the
            // fragment is attached to a manager.
            bundleArgs.putString(ARGUMENT_DIALOG_ID, id)
            dialog.arguments = bundleArgs
        } catch (e: Exception){
            e.toTreat()
        }

    }

    /**
     * Show a dialog fragment.
     *
     * @param dialog the dialog to show.
     */
    private fun showDialog(dialog : DialogFragment) {
        try {
            // Every dialog uses the same tag, which the init block relies on to find it again.
            mFragmentManager.beginTransaction()
                .add(dialog, DIALOG_FRAGMENT_TAG)
                .commitAllowingStateLoss()
            // Set after the commit so a failed transaction does not leave an unshown dialog
            // tracked.
            currentlyShownDialog = dialog
        } catch (e: Exception){
            e.toTreat()
        }

    }
}
