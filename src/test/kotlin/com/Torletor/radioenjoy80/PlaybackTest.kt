/*
 * Checks MusicService playback from the outside: the stream request reaching AppHost.station,
 * media buttons, the toggle key, noisy-audio pauses, transport controls, a system-style destroy
 * and the custom notification's buttons. Each action is followed by runFor so the service handles
 * it before sessionState is read. The notification is checked by inflating its RemoteViews into a
 * FrameLayout and clicking the views ic_0 and ic_1. The button picture is checked by comparing its
 * bitmap with the drawable decoded from resources.
 */
package com.Torletor.radioenjoy80

import android.app.NotificationManager
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.media.AudioManager
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.media.session.MediaButtonReceiver
import com.Torletor.radioenjoy80.host.AppHost
import com.Torletor.radioenjoy80.host.notifications
import com.Torletor.radioenjoy80.host.openMainWithTrack
import com.Torletor.radioenjoy80.host.sessionState
import com.Torletor.radioenjoy80.services.MusicService
import comPascal.radioenjoy80.R
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    @Before fun boot() = AppHost.boot()
    @After fun end() = AppHost.tearDown()

    @Test
    fun streamPlaysAndMediaButtonsAndNoisyAudioPauseIt() {
        // streamRequests counts the stream requests AppHost.station has received; growth after
        // opening the main screen shows the player fetched the stream.
        val before = AppHost.station!!.streamRequests.get()
        val main = openMainWithTrack()
        assertTrue(AppHost.runUntil(3_000) { AppHost.station!!.streamRequests.get() > before })
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState())
        assertNotNull(shadowOf(AppHost.musicService()).lastForegroundNotification)

        // A media-button PendingIntent reaches the session through MediaButtonReceiver, as a
        // hardware key press would.
        MediaButtonReceiver.buildMediaButtonPendingIntent(AppHost.app, PlaybackStateCompat.ACTION_PAUSE).send()
        AppHost.runFor(300)
        assertEquals(PlaybackStateCompat.STATE_PAUSED, sessionState())
        MediaButtonReceiver.buildMediaButtonPendingIntent(AppHost.app, PlaybackStateCompat.ACTION_PLAY).send()
        AppHost.runFor(300)
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState())

        // The broadcast sent when audio is about to leave headphones for the speaker must pause
        // playback.
        AppHost.app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        AppHost.runFor(300)
        assertEquals(PlaybackStateCompat.STATE_PAUSED, sessionState())

        // Play from the activity's media controller must resume after a noisy-audio pause.
        main.mediaController.transportControls.play()
        AppHost.runFor(300)
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState())
    }

    @Test
    fun theToggleKeyPausesAndPlaysAndPlayAfterStopStreamsAgain() {
        val main = openMainWithTrack()
        // One PendingIntent is reused, and each send flips between paused and playing.
        val toggle = MediaButtonReceiver.buildMediaButtonPendingIntent(AppHost.app, PlaybackStateCompat.ACTION_PLAY_PAUSE)
        toggle.send()
        AppHost.runFor(300)
        assertEquals(PlaybackStateCompat.STATE_PAUSED, sessionState())
        toggle.send()
        AppHost.runFor(300)
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState())

        // Stop leaves state NONE. Play after it must open the stream again, seen as a new request
        // within 3 seconds.
        main.mediaController.transportControls.stop()
        AppHost.runFor(300)
        assertEquals(PlaybackStateCompat.STATE_NONE, sessionState())
        val before = AppHost.station!!.streamRequests.get()
        main.mediaController.transportControls.play()
        assertTrue(AppHost.runUntil(3_000) { AppHost.station!!.streamRequests.get() > before })
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState())
    }

    @Test
    fun aServiceEndedByTheSystemReleasesWhatItHeld() {
        openMainWithTrack()
        val service = AppHost.musicService()
        // Calls onDestroy directly, as the system would. The service must mark itself stopped,
        // cancel the metadata task, unregister from EventBus and reset the session state.
        service.onDestroy()
        assertFalse(MusicService.isRunning)
        assertTrue(MusicService.metadataUpdaterAsync!!.isCancelled)
        assertFalse(EventBus.getDefault().isRegistered(service))
        assertEquals(PlaybackStateCompat.STATE_NONE, sessionState())
    }

    /**
     * Inflates the RemoteViews of notification 1 into a real view tree so its texts and buttons
     * can be read and clicked. Call it again after each change to get fresh views.
     */
    private fun notificationView() = notifications().getNotification(1).contentView.apply(AppHost.app, FrameLayout(AppHost.app))

    /** Whether the play/pause button shows that picture. */
    private fun View.button(picture: Int) = (findViewById<ImageView>(R.id.ic_0).drawable as BitmapDrawable).bitmap
        .sameAs(BitmapFactory.decodeResource(AppHost.app.resources, picture))

    @Test
    fun notificationShowsTheSongAndItsButtonsPauseAndClose() {
        val main = openMainWithTrack()
        // The app creates exactly one notification channel, named after the app.
        val channel = AppHost.app.getSystemService(NotificationManager::class.java).notificationChannels.single()
        assertEquals(main.getString(R.string.app_name), channel.name)
        val view = notificationView()
        assertEquals(AppHost.playing().title, view.findViewById<TextView>(R.id.title).text.toString())
        assertEquals(AppHost.playing().artist, view.findViewById<TextView>(R.id.subtitle).text.toString())

        // While playing, ic_0 shows pause; clicking it pauses, and the rebuilt notification then
        // shows play.
        assertTrue(view.button(R.drawable.pause))
        view.findViewById<View>(R.id.ic_0).performClick()
        AppHost.runFor(300)
        assertEquals(PlaybackStateCompat.STATE_PAUSED, sessionState())

        val paused = notificationView()
        assertTrue(paused.button(R.drawable.play))
        paused.findViewById<View>(R.id.ic_0).performClick()
        AppHost.runFor(300)
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState())

        val playing = notificationView()
        assertTrue(playing.button(R.drawable.pause))
        // ic_1 closes the app: the service stops itself, the main screen finishes and notification
        // 1 is removed.
        playing.findViewById<View>(R.id.ic_1).performClick()
        AppHost.runFor(300)
        assertFalse(MusicService.isRunning)
        assertTrue(main.isFinishing)
        assertNull(notifications().getNotification(1))
        assertTrue(shadowOf(AppHost.musicService()).isStoppedBySelf)
    }
}
