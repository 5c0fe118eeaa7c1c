/*
 * Shows a vote dialog for the current song. initFor requires an artist, a title and a cover
 * bitmap, and falls back to a Toast when one is missing. showFor builds a fresh Dialog from
 * vote_layout on each call and fills in the cover, artist and song. It tints the against button
 * and close icon with colours taken from the cover and wires the buttons. Each vote button starts
 * its own VoteAsync with one of two constant URLs and closes the dialog at once. The thanks or
 * already-voted Toast appears later, when the request finishes.
 */
package com.Torletor.radioenjoy80.ui.main.vote

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.Torletor.radioenjoy80.library.extensions.toTreat
import com.Torletor.radioenjoy80.shared.Constantes
import com.Torletor.radioenjoy80.shared.utilities.ColorUtil
import com.bumptech.glide.Glide
import comPascal.radioenjoy80.R
import java.lang.ref.WeakReference

class VoteWrapper {

    /**
     * isNullOrEmpty treats an empty artist or song the same as null, so "" never reaches showFor.
     */
    fun initFor(activityReference: WeakReference<Activity>, artistName: String?, songName: String?, bitmap: Bitmap?){
        try {
            if (!artistName.isNullOrEmpty() &&
                !songName.isNullOrEmpty() &&
                bitmap != null){

                showFor(activityReference, artistName, songName, bitmap)
            } else {
                // This is reached when any of the three inputs is missing, for example a song with
                // a name but no cover bitmap yet.
                Toast.makeText(activityReference.get(), activityReference.get()?.getString(R.string.voter_dialog_not_available), Toast.LENGTH_LONG).show()
            }

        }catch (e: Exception) {e.toTreat()}
    }
    //------------------------Gestion du vote de la musique---------------------------------
    private fun showFor(activityReference: WeakReference<Activity>, artistName: String, songName: String, bitmap: Bitmap) {
        try {
                // If the activity has already been collected, nothing is shown and no message is
                // given.
                val activity = activityReference.get()
                if (activity != null) {
                    val voteDialog = Dialog(activity)
                    voteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    voteDialog.setContentView(R.layout.vote_layout)
                    voteDialog.window?.setBackgroundDrawable(ColorDrawable(Color.WHITE))
                    // Glide.with(activity) ties the image load to that activity's lifecycle.
                    Glide.with(activity)
                            .load(bitmap)
                            .into(voteDialog.findViewById(R.id.largeIcon) as ImageView)
                    (voteDialog.findViewById(R.id.title) as TextView).text= artistName
                    (voteDialog.findViewById(R.id.subtitle) as TextView).text= songName

                    // Index 0 is used as the against button's background, and index 1 as its text
                    // colour and the close icon tint. The returned array therefore needs at least
                    // two entries, and the for button keeps its layout colours.
                    val colors = ColorUtil.getColor(bitmap)

                    (voteDialog.findViewById(R.id.contreButton) as Button).setTextColor(colors[1])
                    (voteDialog.findViewById(R.id.contreButton) as Button).setBackgroundColor(colors[0])
                    (voteDialog.findViewById(R.id.closeDialog) as ImageView).setColorFilter(colors[1])

                    (voteDialog.findViewById(R.id.closeDialog) as ImageView).setOnClickListener {
                        try {
                            voteDialog.dismiss()
                        } catch (e: Exception) {
                            e.toTreat()
                        }
                    }

                    (voteDialog.findViewById(R.id.pourButton) as Button).setOnClickListener {
                        try {
                            // THREAD_POOL_EXECUTOR runs the request in parallel with other
                            // AsyncTasks instead of queueing it on the default serial executor.
                            // The dialog closes without waiting for the answer.
                            VoteAsync(activityReference, Constantes.urlBoutonPlus).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                            voteDialog.dismiss()
                        } catch (e: Exception) {
                            e.toTreat()
                        }
                    }

                    (voteDialog.findViewById(R.id.contreButton) as Button).setOnClickListener {
                        try {
                            // This mirrors the for button, sending urlBoutonMoins instead.
                            VoteAsync(activityReference, Constantes.urlBoutonMoins).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                            voteDialog.dismiss()
                        } catch (e: Exception) {
                            e.toTreat()
                        }
                    }
                    // Listeners are attached before show, so the buttons work as soon as the
                    // dialog appears.
                    voteDialog.show()
                }
            }catch (e: Exception) {e.toTreat()}
    }
}
