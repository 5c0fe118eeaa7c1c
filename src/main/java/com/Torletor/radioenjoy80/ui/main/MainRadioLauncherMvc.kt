/*
 * View contract for the main screen: loading start and end, track updates with artist, title and
 * picture, and teardown; Listener declares no callbacks.
 */
package com.Torletor.radioenjoy80.ui.main

import android.graphics.Bitmap
import com.Torletor.radioenjoy80.shared.common.mvcviews.ObservableViewMvc

interface MainRadioLauncherMvc : ObservableViewMvc<MainRadioLauncherMvc.Listener> {

    interface Listener {}

    fun onLoadingStarted()

    fun onLoadingEnded()

    fun onTrackUpdatedWith(
        artistName: String?,
        songName: String?,
        picture: Bitmap?
    )

    fun onDestroy()

}
