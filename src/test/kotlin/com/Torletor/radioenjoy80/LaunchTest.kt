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
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Before fun boot() = AppHost.boot()
    @After fun end() = AppHost.tearDown()

    @Test
    fun splashShowsVersionInItsFontThenStartsServiceAndMainScreen() {
        val splash = AppHost.open(SplashScreen::class.java)
        val version = splash.findViewById<TextView>(R.id.splashscreen_version_number)
        assertEquals("Version 2.0.11", version.text.toString())
        assertNotEquals(Typeface.DEFAULT, version.typeface)
        assertFalse(splash.supportActionBar!!.isShowing)

        AppHost.runFor(4500)
        assertTrue(splash.isFinishing)
        assertTrue(MusicService.isRunning)
        assertTrue(AppHost.openStarted() is MainRadioLauncher)
    }
}
