/*
 * Runs the whole app once, starting from the launcher intent, going through the splash screen to
 * the main screen, and leaving through back and the confirm dialog. Each step is printed with an
 * "[app]" prefix. The host boots without its test server, so the tracks come from whatever the
 * app's own addresses reach. The loop prints each distinct artist and title it sees, together with
 * the play button, the session state and the notifications. It stops after two tracks or sixty
 * seconds. A PNG of the main screen is written before leaving.
 */
package com.Torletor.radioenjoy80

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.Torletor.radioenjoy80.host.AppHost
import com.Torletor.radioenjoy80.host.shows
import com.Torletor.radioenjoy80.services.MusicService
import com.Torletor.radioenjoy80.ui.main.MainRadioLauncher
import com.Torletor.radioenjoy80.ui.splashscreen.SplashScreen
import comPascal.radioenjoy80.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * README's start: runs the app as a phone would, from its launcher icon, against the station
 * stand-in that start.sh runs beside it, and prints what a person would see. Not part of the
 * tests (its name does not end in Test); start.sh runs it alone.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
class StartApp {

    @Test
    fun run() {
        AppHost.boot(withStation = false)
        // An explicit class name with the launcher action and category gives the splash the same
        // intent a home-screen tap sends.
        val launcherIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(AppHost.app, SplashScreen::class.java.name)
        val splash = AppHost.open(SplashScreen::class.java, launcherIntent)
        say("splash: " + splash.findViewById<TextView>(R.id.splashscreen_version_number).text)
        // Gives the splash screen 4.5 seconds of real and looper time to move on.
        AppHost.runFor(4500)
        // Dexter asks for the permissions in its own activity unless they are granted already
        var started = AppHost.openStarted()
        // Builds each activity the app starts until the main screen appears. It polls every 500 ms
        // and has no time limit. openStarted throws if nothing was started.
        while (started !is MainRadioLauncher) {
            say("started: " + started.javaClass.simpleName)
            AppHost.runFor(500)
            started = AppHost.openStarted()
        }
        val main = started
        say("splash finished: ${splash.isFinishing}, music service running: ${MusicService.isRunning}")
        say("action bar: " + main.supportActionBar?.title)

        val seen = LinkedHashSet<String>()
        // The result is not checked; the run just goes on after two tracks or the timeout.
        AppHost.runUntil(60_000) {
            val artist = main.findViewById<TextView>(R.id.chanteurName).text.toString()
            val title = main.findViewById<TextView>(R.id.coverName).text.toString()
            // An empty artist means nothing is shown yet. A repeated pair returns false from add,
            // so each track prints once.
            if (artist.isNotEmpty() && seen.add("$artist - $title")) {
                say("now playing: $artist - $title")
                // shows compares bitmaps, so the pause icon tells that playback is running.
                say("  play button: " + if (main.findViewById<ImageButton>(R.id.playButton).shows(R.drawable.ic_pause_circle_outline_black_24dp)) "pause (playing)" else "play (paused)")
                say("  session: state ${MusicService.mMediaSession?.controller?.playbackState?.state}, metadata " +
                    main.mediaController?.metadata?.description?.title)
                shadowOf(AppHost.app.getSystemService(NotificationManager::class.java)).allNotifications.forEach {
                    say("  notification: " + it.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + it.extras.getCharSequence(Notification.EXTRA_TEXT))
                }
            }
            // Returning true ends runUntil early.
            seen.size >= 2
        }
        // The path is relative to the working directory.
        screenshot(main, File("target/main-screen.png"))

        main.onBackPressed()
        AppHost.runFor(300)
        // The newest DialogFragment is taken as the leave dialog; last() throws if back showed
        // none.
        val leave = main.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().last()
        say("leave dialog: " + leave.javaClass.simpleName)
        (leave.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppHost.runFor(300)
        say("main screen finished: ${main.isFinishing}, music service running: ${MusicService.isRunning}")
        AppHost.tearDown()
    }

    private fun screenshot(main: MainRadioLauncher, file: File) {
        val root = main.window.decorView.rootView
        // Sized from the decor view; a view not yet laid out has zero width, and createBitmap
        // throws on that.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // PNG is lossless, so the quality value of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        say("screenshot: ${file.path} (${root.width}x${root.height})")
    }

    private fun say(text: String) = println("[app] $text")
}
