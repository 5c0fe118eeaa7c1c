/*
 * Checks the station picker, starting from a main screen that is playing. The test pauses, opens
 * RadioSelectionActivity and taps its only row. It then expects the choice stored in preferences
 * and the main screen started again. It also expects playback back to playing, with a new stream
 * request reaching the tests' station. The stream count is read after the pause, so only requests
 * made by the replay can raise it.
 */
package com.Torletor.radioenjoy80

import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.Torletor.radioenjoy80.host.AppHost
import com.Torletor.radioenjoy80.host.openMainWithTrack
import com.Torletor.radioenjoy80.host.sessionState
import com.Torletor.radioenjoy80.radio.CURRENT_SELECTED_RADIO_BY_USER
import com.Torletor.radioenjoy80.radio.RadioEnum
import com.Torletor.radioenjoy80.shared.utilities.getRxSharedPrefForContext
import com.Torletor.radioenjoy80.ui.main.MainRadioLauncher
import com.Torletor.radioenjoy80.ui.radioselections.RadioSelectionActivity
import comPascal.radioenjoy80.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StationChoiceTest {
    @Before fun boot() = AppHost.boot()
    @After fun end() = AppHost.tearDown()

    @Test
    fun choosingAStationStoresItReplaysAndReopensTheMainScreen() {
        val main = openMainWithTrack()
        main.mediaController.transportControls.pause()
        // Lets the pause settle before the request count is read.
        AppHost.runFor(200)
        val streams = AppHost.station!!.streamRequests.get()

        val choice = AppHost.open(RadioSelectionActivity::class.java)
        val list = choice.findViewById<RecyclerView>(R.id.radiosList)
        // Only one station is listed, named after the app and described with the splash text.
        assertEquals(1, list.childCount)
        val row = list.getChildAt(0)
        assertEquals(choice.getString(R.string.app_name), row.findViewById<TextView>(R.id.appName).text.toString())
        assertEquals(choice.getString(R.string.activity_splashscreen_description), row.findViewById<TextView>(R.id.title).text.toString())

        row.performClick()
        // The choice is stored as an integer under CURRENT_SELECTED_RADIO_BY_USER.
        assertEquals(RadioEnum.RADIO_ENJOY_80.id, AppHost.app.getRxSharedPrefForContext().getInteger(CURRENT_SELECTED_RADIO_BY_USER).get())
        // The main content container is hidden straight after the tap, while the new stream loads.
        assertEquals(View.GONE, main.findViewById<View>(R.id.relativeLayoutConteneur).visibility)
        assertTrue(choice.isFinishing)
        assertTrue(AppHost.openStarted() is MainRadioLauncher)
        // The session must already report playing with no looper time run since the tap.
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState())
        assertTrue(AppHost.runUntil(3_000) { AppHost.station!!.streamRequests.get() > streams })
        // The container shows again once the stream is under way, within eight seconds.
        assertTrue(AppHost.runUntil(8_000) { main.findViewById<View>(R.id.relativeLayoutConteneur).visibility == View.VISIBLE })
    }
}
