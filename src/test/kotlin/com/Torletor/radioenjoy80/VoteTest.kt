/*
 * Checks the vote menu on the main screen. vote opens the dialog from the menu and checks that it
 * names the station's current track and shows a picture. It then presses one button and returns
 * the toast that follows, waiting up to five seconds for it. The first test votes twice on one
 * track and expects thanks, then the already-voted text, although the second press uses the other
 * button. The second test opens the screen offline and expects a not-available toast instead.
 */
package com.Torletor.radioenjoy80

import android.net.ConnectivityManager
import android.widget.ImageView
import android.widget.TextView
import com.Torletor.radioenjoy80.host.AppHost
import com.Torletor.radioenjoy80.host.openMainWithTrack
import com.Torletor.radioenjoy80.shared.Constantes
import com.Torletor.radioenjoy80.ui.main.MainRadioLauncher
import comPascal.radioenjoy80.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VoteTest {
    @Before fun boot() = AppHost.boot()
    @After fun end() = AppHost.tearDown()

    private fun vote(main: MainRadioLauncher, button: Int): String {
        // Clears earlier toasts so one left from a previous vote cannot end the wait.
        ShadowToast.reset()
        shadowOf(main).clickMenuItem(R.id.menu_voter)
        AppHost.runFor(300)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(AppHost.playing().artist, dialog.findViewById<TextView>(R.id.title).text.toString())
        assertEquals(AppHost.playing().title, dialog.findViewById<TextView>(R.id.subtitle).text.toString())
        assertNotNull(dialog.findViewById<ImageView>(R.id.largeIcon).drawable)
        dialog.findViewById<TextView>(button).performClick()
        // The dialog closes on the press, before any answer arrives.
        assertFalse(dialog.isShowing)
        assertTrue(AppHost.runUntil(5_000) { ShadowToast.getTextOfLatestToast() != null })
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun votingTwiceForTheSameTrackThanksThenSaysAlreadyVoted() {
        // After two moves the clock reads 120000, so playing() points at playlist entry 120000 /
        // 60000 = 2, modulo the playlist size.
        AppHost.nextTrack()
        AppHost.nextTrack()
        val main = openMainWithTrack()
        assertEquals(Constantes.remerciementVote, vote(main, R.id.pourButton))
        // The second vote is against, yet it still counts as a repeat for the same track.
        assertEquals(Constantes.vousAvezDejaVote, vote(main, R.id.contreButton))
    }

    @Test
    fun withNoSongKnownTheVoteIsNotAvailable() {
        // offline, the main screen starts no music service, so no song is known
        shadowOf(AppHost.app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val main = AppHost.open(MainRadioLauncher::class.java)
        shadowOf(main).clickMenuItem(R.id.menu_voter)
        // No time is run, so the toast must be shown synchronously by the menu handler.
        assertEquals(main.getString(R.string.voter_dialog_not_available), ShadowToast.getTextOfLatestToast())
    }
}
