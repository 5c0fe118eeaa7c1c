package com.Torletor.radioenjoy80.library.animations

import android.app.Activity
import com.Torletor.radioenjoy80.library.extensions.toTreat
import comPascal.radioenjoy80.R

object ActivityAnimations {

    /**
     * Called right after startActivity: the new screen zooms in while the current one zooms out.
     */
    fun animateZoom(activity: Activity) {
        try {
            // Runs after the screen change has been started, so a failure here only loses the zoom
            // and is reported.
            activity.overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out)
        } catch (e: Exception) {
            e.toTreat()
        }
    }
}
