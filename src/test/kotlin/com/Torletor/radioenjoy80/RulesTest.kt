/*
 * Checks three pieces of app logic under Robolectric. The first is the Bluetooth sharing helper,
 * which writes artist and title into a media session. The second is ColorUtil, which derives a
 * background and text colour pair from a cover bitmap. The third is DialogsManager, which replaces
 * one dialog fragment with another. Each test runs between AppHost.boot and AppHost.tearDown, so
 * it starts from fresh host state.
 */
package com.Torletor.radioenjoy80

import android.graphics.Bitmap
import android.graphics.Color
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import androidx.core.graphics.ColorUtils
import com.Torletor.radioenjoy80.host.AppHost
import com.Torletor.radioenjoy80.library.dialogs.DialogsManager
import com.Torletor.radioenjoy80.library.dialogs.NoInternetDialog
import com.Torletor.radioenjoy80.library.dialogs.TimerMinTimeDialog
import com.Torletor.radioenjoy80.shared.bluetooth.shareWithBluetooth
import com.Torletor.radioenjoy80.shared.utilities.ColorUtil
import com.Torletor.radioenjoy80.ui.timer.TimerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * None of these tests fetch anything over the network, so the host starts no station server.
     */
    @Before fun boot() = AppHost.boot(withStation = false)
    @After fun end() = AppHost.tearDown()

    @Test
    fun shareWithBluetoothSetsArtistDashSongOnTheSession() {
        val session = MediaSessionCompat(AppHost.app, "car")
        // The two asserts below show the expected result: artist and title are joined with " - ",
        // and that one string goes into both the description title and the artist key.
        shareWithBluetooth(session, "Les Néons", "Nuit synthétique")
        val metadata = MediaControllerCompat(AppHost.app, session).metadata
        assertEquals("Les Néons - Nuit synthétique", metadata.description.title)
        assertEquals("Les Néons - Nuit synthétique", metadata.getString(android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ARTIST))
        session.release()
    }

    @Test
    fun coverColoursDifferByPictureAndKeepTheTextReadable() {
        // A 40×40 bitmap filled with a single solid colour, so that colour is the only one the
        // picture holds.
        fun picture(colour: Int) = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(colour) }
        val red = ColorUtil.getColor(picture(Color.RED))
        val blue = ColorUtil.getColor(picture(Color.BLUE))
        val yellow = ColorUtil.getColor(picture(Color.YELLOW))
        // For a one-colour picture, index 0 is that colour itself and index 1 is the text colour
        // drawn on it.
        assertEquals(Color.RED, red[0])
        assertEquals(Color.BLUE, blue[0])
        for (colours in listOf(red, blue, yellow)) {
            // The text colour must reach a contrast ratio of at least 3.0 against the background
            // for every cover.
            assertTrue(ColorUtils.calculateContrast(colours[1], colours[0]) >= 3.0)
        }
        // Red is dark and yellow is light, so the text colour must follow the picture rather than
        // be a constant.
        assertNotEquals(red[1], yellow[1])
        // A null bitmap still yields a pair, so callers can index 0 and 1 without a null check.
        assertEquals(2, ColorUtil.getColor(null).size)
    }

    @Test
    fun dialogsManagerKeepsOneDialogAtATime() {
        val screen = AppHost.open(TimerActivity::class.java)
        val manager = DialogsManager(screen.supportFragmentManager)
        manager.showDialogWithId(NoInternetDialog.newInstance {}, "offline")
        // Lets the fragment transaction commit on the main looper before the check.
        AppHost.runFor(100)
        assertTrue(manager.isDialogCurrentlyShown("offline"))
        manager.showDialogWithId(TimerMinTimeDialog.newInstance {}, "short")
        AppHost.runFor(100)
        // Showing a second id leaves only the new fragment: the first dialog was dismissed, not
        // stacked under it.
        assertEquals(listOf(TimerMinTimeDialog::class.java), screen.supportFragmentManager.fragments.map { it.javaClass })
        // Read through a second DialogsManager over the same fragment manager, so the answer
        // cannot depend on the first instance having shown the dialog.
        assertEquals("short", DialogsManager(screen.supportFragmentManager).getCurrentlyShownDialogId())
        manager.dismissCurrentlyShownDialog()
        AppHost.runFor(100)
        assertTrue(screen.supportFragmentManager.fragments.isEmpty())
    }
}
