/*
 * Exercises MainRadioLauncher against the running MusicService: track text, loading views, colours
 * from the cover, the play button, polling for the next track, a track without a cover, a
 * restarted service, the leave dialog and being offline. openMainWithTrack gives a main screen
 * already showing a playing track. AppHost.nextTrack moves the playlist on and AppHost.playing
 * reports the current song, so expected values come from there rather than constants. Background
 * colours are checked against index 0 of ColorUtil.getColor on the same bitmap the screen used.
 */
package com.Torletor.radioenjoy80

import android.app.AlertDialog
import android.app.Notification
import android.graphics.BitmapFactory
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.widget.ImageButton
import com.Torletor.radioenjoy80.host.AppHost
import com.Torletor.radioenjoy80.host.notifications
import com.Torletor.radioenjoy80.host.openMainWithTrack
import com.Torletor.radioenjoy80.host.sessionState
import com.Torletor.radioenjoy80.host.shows
import com.Torletor.radioenjoy80.host.text
import com.Torletor.radioenjoy80.library.dialogs.LeaveAppDialog
import com.Torletor.radioenjoy80.library.dialogs.NoInternetDialog
import com.Torletor.radioenjoy80.services.MusicService
import com.Torletor.radioenjoy80.shared.eventbus.CurrentTrackUpdatedMessage
import com.Torletor.radioenjoy80.shared.eventbus.DestroyEventMessage
import com.Torletor.radioenjoy80.shared.utilities.ColorUtil
import com.Torletor.radioenjoy80.ui.main.MainRadioLauncher
import comPascal.radioenjoy80.R
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Before fun boot() = AppHost.boot()
    @After fun end() = AppHost.tearDown()

    @Test
    fun showsTheStationTrackAndThePlayButtonPausesAndResumes() {
        val main = openMainWithTrack()
        assertEquals(AppHost.playing().title, main.text(R.id.coverName))
        // Once a track is shown, the content wrapper is visible and both loading indicators are
        // gone.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.relativeLayoutConteneur).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.progressBarCirculate).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.loadingViewElementWrapper).visibility)
        assertEquals(main.getString(R.string.activity_splashscreen_description), main.supportActionBar!!.title.toString())
        // The controls background must be the cover's average colour, taken from the bitmap the
        // metadata updater holds.
        val coverColour = ColorUtil.getColor(MusicService.metadataUpdaterAsync!!.songCoverBitmap)[0]
        assertEquals(coverColour, (main.findViewById<View>(R.id.musicControlsWrapper).background as ColorDrawable).color)
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState())

        val play = main.findViewById<ImageButton>(R.id.playButton)
        // Each press toggles both the session state and the button icon; runFor lets the service
        // react before either is read.
        play.performClick()
        AppHost.runFor(200)
        assertEquals(PlaybackStateCompat.STATE_PAUSED, sessionState())
        assertTrue(play.shows(R.drawable.ic_play_circle_outline_black_24dp))
        play.performClick()
        AppHost.runFor(200)
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState())
        assertTrue(play.shows(R.drawable.ic_pause_circle_outline_black_24dp))
    }

    @Test
    fun pollingBringsTheNextTrackToScreenSessionAndNotification() {
        val main = openMainWithTrack()
        AppHost.nextTrack()
        val next = AppHost.playing()
        // The screen learns of the new track only by polling. The test waits up to 8 seconds for
        // the artist to change, then checks the title, the session metadata and the notification.
        assertTrue(AppHost.runUntil(8_000) { main.text(R.id.chanteurName) == next.artist })
        assertEquals(next.title, main.text(R.id.coverName))
        // Session metadata joins artist and title with a dash.
        assertEquals("${next.artist} - ${next.title}", main.mediaController.metadata.description.title)
        // Notification 1 shows the title as its title and the artist as its text.
        val notification = notifications().getNotification(1)
        assertEquals(next.title, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals(next.artist, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun aNewSongByTheSameArtistIsShown() {
        // the stand-in's playlist plays "Minuit 86" by the same artist next
        while (AppHost.playing().title != "Nuit synthétique") AppHost.nextTrack()
        val main = openMainWithTrack()
        AppHost.nextTrack()
        val next = AppHost.playing()
        // The artist already matches before the change, so the wait is on the title, the only text
        // that can show the new song.
        assertEquals(main.text(R.id.chanteurName), next.artist)
        assertTrue(AppHost.runUntil(8_000) { main.text(R.id.coverName) == next.title })
    }

    @Test
    fun aTrackWithoutACoverIsShownInTheStationIconsColours() {
        val main = openMainWithTrack()
        // Posts a track update with a null cover. The expected colour comes from the app icon
        // bitmap, not the dark grey that getColor returns for null.
        EventBus.getDefault().post(CurrentTrackUpdatedMessage("Sans Pochette", "Inconnue", null))
        assertEquals("Inconnue", main.text(R.id.title))
        val iconColour = ColorUtil.getColor(BitmapFactory.decodeResource(main.resources, R.drawable.appli_icon))[0]
        assertEquals(iconColour, (main.findViewById<View>(R.id.musicControlsWrapper).background as ColorDrawable).color)
    }

    @Test
    fun aServiceStartedAgainPutsTheLastSongFirstInItsNotification() {
        openMainWithTrack()
        // the app is left: its service ends, and the process keeps the last song
        EventBus.getDefault().post(DestroyEventMessage())
        // A freshly created service must put the last song into its first foreground notification,
        // without waiting for new metadata.
        val again = Robolectric.buildService(MusicService::class.java).create()
        val notification = shadowOf(again.get()).lastForegroundNotification
        assertEquals(AppHost.playing().title, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals(AppHost.playing().artist, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Destroys the extra service so it does not outlive the test.
        again.destroy()
    }

    @Test
    fun backConfirmedInTheLeaveDialogPausesClosesAndStopsTheService() {
        val main = openMainWithTrack()
        // Back opens LeaveAppDialog instead of closing the screen.
        main.onBackPressed()
        AppHost.runFor(200)
        val dialog = main.supportFragmentManager.fragments.filterIsInstance<LeaveAppDialog>().single()
        (dialog.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppHost.runFor(200)
        assertTrue(main.isFinishing)
        assertFalse(MusicService.isRunning)
        // The session object is still reachable after the service stops, with playback state NONE.
        assertEquals(PlaybackStateCompat.STATE_NONE, MusicService.mMediaSession!!.controller.playbackState.state)
    }

    @Test
    fun offlineTheMainScreenAndThePlayButtonShowTheNoNetworkDialog() {
        // A null active network makes the app see no connection.
        shadowOf(AppHost.app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val main = AppHost.open(MainRadioLauncher::class.java)
        AppHost.runFor(200)
        // Exactly one NoInternetDialog both after opening and after pressing play, so a second
        // check does not stack another dialog. No media session is created.
        assertEquals(1, main.supportFragmentManager.fragments.filterIsInstance<NoInternetDialog>().size)
        main.findViewById<ImageButton>(R.id.playButton).performClick()
        AppHost.runFor(200)
        assertEquals(1, main.supportFragmentManager.fragments.filterIsInstance<NoInternetDialog>().size)
        assertNull(MusicService.mMediaSession)
    }
}
