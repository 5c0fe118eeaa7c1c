/*
 * Checks two Firebase pieces after booting AppHost with withStation set to false. The first is how
 * RadioFirebaseMessagingService turns incoming messages into notifications. The second is that an
 * exception passed to toTreat ends up in a Crashlytics event file under the app's files. Messages
 * are built directly from Bundles and handed to onMessageReceived, so no network is involved.
 */
package com.Torletor.radioenjoy80

import android.app.Notification
import android.os.Bundle
import com.Torletor.radioenjoy80.host.AppHost
import com.Torletor.radioenjoy80.host.notifications
import com.Torletor.radioenjoy80.library.extensions.toTreat
import com.Torletor.radioenjoy80.shared.firebase.RadioFirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirebaseTest {
    @Before fun boot() = AppHost.boot(withStation = false)

    @Test
    fun aPushWithANotificationPayloadIsShownAndADataOnlyOneIsNot() {
        val service = Robolectric.buildService(RadioFirebaseMessagingService::class.java).create().get()
        // A message with only a data entry must not post a notification under id 67.
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("score", "1") }))
        assertNull(notifications().getNotification(67))

        // With notification entries present, the title and body must become the title and text of
        // the notification shown under id 67.
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("gcm.n.e", "1")
            putString("gcm.n.title", "Concert ce soir")
            putString("gcm.n.body", "Rendez-vous à 20 h")
        }))
        val shown = notifications().getNotification(67)
        assertEquals("Concert ce soir", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Rendez-vous à 20 h", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun aCaughtExceptionIsRecordedByCrashlytics() {
        // Counts files under filesDir whose names begin with event, so a new recorded event shows
        // up as a higher count.
        fun events() = AppHost.app.filesDir.walkTopDown().filter { it.isFile && it.name.startsWith("event") }.toList()
        val before = events().size
        Exception("caught in a test").toTreat()
        // Recording is not immediate, so the test polls for up to 5 seconds and then checks that
        // one file holds the exception's message.
        assertTrue(AppHost.runUntil(5_000) { events().size > before })
        assertTrue(events().any { it.readText().contains("caught in a test") })
    }
}
