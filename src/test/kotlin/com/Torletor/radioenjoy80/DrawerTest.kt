/*
 * Walks the main screen's navigation drawer in one Robolectric test. It opens the drawer from the
 * home button and checks its item titles and text colour. Then it clicks each item and checks the
 * activity, link, mail, about dialog or exit that the item leads to. Titles are read from child 1
 * onward, and clicks use the same ListView positions.
 */
package com.Torletor.radioenjoy80

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.Gravity
import android.widget.ListView
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import com.Torletor.radioenjoy80.host.AppHost
import com.Torletor.radioenjoy80.host.openMainWithTrack
import com.Torletor.radioenjoy80.library.dialogs.LeaveAppDialog
import com.Torletor.radioenjoy80.radio.RadioEnum
import com.Torletor.radioenjoy80.radio.radios
import com.Torletor.radioenjoy80.services.MusicService
import com.Torletor.radioenjoy80.shared.utilities.ColorUtil
import com.Torletor.radioenjoy80.ui.lastsongs.LastSongActivity
import comPascal.radioenjoy80.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class DrawerTest {
    @Before fun boot() = AppHost.boot()
    @After fun end() = AppHost.tearDown()

    @Test
    fun drawerItemsOpenTheirScreensLinksAboutAndQuit() {
        val main = openMainWithTrack()
        val layout = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        // The home button opens the drawer.
        shadowOf(main).clickMenuItem(android.R.id.home)
        // the drawer slides as the screen draws its frames
        val screen = main.window.decorView
        // Draws the decor view into an off-screen bitmap thirty times, 20 ms apart, about 600 ms
        // in all. This lets the drawer's slide run until it is fully open.
        val frame = Canvas(Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888))
        repeat(30) { screen.draw(frame); AppHost.runFor(20) }
        assertTrue(layout.isDrawerOpen(Gravity.START))

        val drawer = main.findViewById<ListView>(R.id.left_drawer)
        val titles = (1 until drawer.childCount).map { drawer.getChildAt(it).findViewById<TextView>(R.id.textViewItemList).text.toString() }
        assertEquals(listOf(R.string.menu_top_50_title, R.string.menu_played_recently_title, R.string.menu_facebook_title,
            R.string.menu_radio_website_title, R.string.menu_contact_title, R.string.menu_about_title, R.string.menu_close_app_title)
            .map { main.getString(it) }, titles)
        // Item text takes the contrasting colour, index 1, that ColorUtil derives from the current
        // cover bitmap.
        val textColour = ColorUtil.getColor(MusicService.metadataUpdaterAsync!!.songCoverBitmap)[1]
        assertEquals(textColour, drawer.getChildAt(1).findViewById<TextView>(R.id.textViewItemList).currentTextColor)

        // The station's URLs and contact address are the expected targets of the link items.
        val station = radios[RadioEnum.RADIO_ENJOY_80.id]!!
        // Position 2 opens the recently played list; the item at position 1 is not clicked here.
        drawer.performItemClick(null, 2, 2)
        assertEquals(LastSongActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        drawer.performItemClick(null, 3, 3)
        assertEquals(station.facebookUrl, shadowOf(main).nextStartedActivity.dataString)
        drawer.performItemClick(null, 4, 4)
        assertEquals(station.radioWebSiteUrl, shadowOf(main).nextStartedActivity.dataString)
        // The contact item opens a send intent addressed only to the station's mail.
        drawer.performItemClick(null, 5, 5)
        val mail = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals(listOf(station.contactEmail), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        drawer.performItemClick(null, 6, 6)
        // The about item shows an alert whose message contains the version, the same text the
        // splash screen displays.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.contains("2.0.11"))

        // Quit goes through LeaveAppDialog; confirming it must finish the screen and stop the
        // music service.
        drawer.performItemClick(null, 7, 7)
        AppHost.runFor(200)
        val leave = main.supportFragmentManager.fragments.filterIsInstance<LeaveAppDialog>().single()
        (leave.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppHost.runFor(200)
        assertTrue(main.isFinishing)
        assertFalse(MusicService.isRunning)
    }
}
