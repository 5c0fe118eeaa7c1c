package com.Torletor.radioenjoy80.host

import android.app.Activity
import android.app.NotificationManager
import android.graphics.drawable.BitmapDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.Torletor.radioenjoy80.services.MusicService
import com.Torletor.radioenjoy80.ui.main.MainRadioLauncher
import comPascal.radioenjoy80.R
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** What a person reads in a text view. */
fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

/**
 * Null when there is no session or no state yet.
 */
fun sessionState(): Int? = MusicService.mMediaSession?.controller?.playbackState?.state

fun notifications() = shadowOf(AppHost.app.getSystemService(NotificationManager::class.java))

/** Opens the main screen and waits for the station's track. */
fun openMainWithTrack(): MainRadioLauncher = waitForTrack(AppHost.open(MainRadioLauncher::class.java))

fun waitForTrack(main: MainRadioLauncher): MainRadioLauncher {
    // Waits up to 10 s for the artist of the station's current track.
    assertTrue("no track shown", AppHost.runUntil(10_000) { main.text(R.id.chanteurName) == AppHost.playing().artist })
    return main
}

/** Whether the image view shows that drawable (a colour filter leaves its bitmap alone). */
fun ImageView.shows(drawable: Int) = (this.drawable as BitmapDrawable).bitmap
    .sameAs((ContextCompat.getDrawable(context, drawable) as BitmapDrawable).bitmap)

/** A finger put down on the view and lifted. */
fun tap(view: View) {
    val time = SystemClock.uptimeMillis()
    val x = view.width / 2f
    val y = view.height / 2f
    // Down and up share one down time and land at the centre; the up comes 50 ms later.
    view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
    view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
    // Lets the work the click posted run.
    AppHost.runFor(100)
}
