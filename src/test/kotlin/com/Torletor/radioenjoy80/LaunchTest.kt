/*
 * Checks the splash screen's lifecycle. The splash shows its version in a custom font with no
 * action bar, then after its delay starts MusicService and MainRadioLauncher, but only while it is
 * still in front. The second test leaves one splash before the delay and expects nothing to start.
 * It then pauses and resumes another and expects exactly one main screen.
 */
package com.Torletor.radioenjoy80

import android.graphics.Typeface
import android.widget.TextView
import com.Torletor.radioenjoy80.host.AppHost
import com.Torletor.radioenjoy80.services.MusicService
import com.Torletor.radioenjoy80.ui.main.MainRadioLauncher
import com.Torletor.radioenjoy80.ui.splashscreen.SplashScreen
import comPascal.radioenjoy80.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Before fun boot() = AppHost.boot()
    @After fun end() = AppHost.tearDown()

    @Test
    fun splashShowsVersionInItsFontThenStartsServiceAndMainScreen() {
        val splash = AppHost.open(SplashScreen::class.java)
        val version = splash.findViewById<TextView>(R.id.splashscreen_version_number)
        assertEquals("Version 2.0.11", version.text.toString())
        // Any typeface other than the default shows the custom font was applied.
        assertNotEquals(Typeface.DEFAULT, version.typeface)
        assertFalse(splash.supportActionBar!!.isShowing)

        // Runs 4.5 s of looper time, enough for the splash to hand over to the service and the
        // main screen.
        AppHost.runFor(4500)
        assertTrue(splash.isFinishing)
        assertTrue(MusicService.isRunning)
        assertTrue(AppHost.openStarted() is MainRadioLauncher)
    }

    @Test
    fun aSplashLeftStartsNothingAndOneResumedAgainStartsTheMainScreenOnce() {
        val left = Robolectric.buildActivity(SplashScreen::class.java).setup()
        AppHost.runFor(1000)
        // Back after one second, then destroy: the pending start must be dropped, so 4.5 s later
        // no service runs and no activity was started.
        left.get().onBackPressed()
        left.pause().stop().destroy()
        AppHost.runFor(4500)
        assertFalse(MusicService.isRunning)
        assertNull(shadowOf(AppHost.app).nextStartedActivity)

        val resumed = Robolectric.buildActivity(SplashScreen::class.java).setup()
        AppHost.runFor(1000)
        // A pause and resume during the delay must not schedule a second start. After the delay
        // exactly one MainRadioLauncher is started and nothing else is queued.
        resumed.pause().resume()
        AppHost.runFor(4500)
        assertTrue(AppHost.openStarted() is MainRadioLauncher)
        assertNull(shadowOf(AppHost.app).nextStartedActivity)
        // Ends this controller's lifecycle before the test finishes.
        resumed.pause().stop().destroy()
    }
}
