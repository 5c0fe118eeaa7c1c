package com.Torletor.radioenjoy80.shared.firebase

import com.Torletor.radioenjoy80.library.extensions.toTreat
import com.Torletor.radioenjoy80.shared.notification.buildRemoteNotification
import com.Torletor.radioenjoy80.shared.notification.getNotificationBuilderForAndroidVersion
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * This is the FireBaseMEssaging Service configured to managed the push notification from FireBase Console
 * We actually apply the title and the content and generate the notification
 * A pending Intent is configured.
 * When a user click on it, the Main Activity is launched
 *
 */
class RadioFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * Only messages carrying a notification payload are shown; data-only messages are ignored
     * here, and any exception is handed to toTreat so the service never crashes on a malformed
     * message.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        try {
            // Check if message contains a notification payload.
            if (remoteMessage.notification != null) {
                showNotification(
                        remoteMessage.notification?.title,
                        remoteMessage.notification?.body
                )
            }
        }
        catch (e: Exception)
        {
            e.toTreat()
        }
    }


    /**
     * Title and body may be null, as the console can send either empty; they are passed through
     * unchanged to the remote notification builder.
     */
    private fun showNotification(title: String?, body: String?)
    {
        try
        {
            // The builder comes with the channel already created on Oreo and above, so the remote
            // notification is shown on the same channel as the song notification.
            getNotificationBuilderForAndroidVersion(this).buildRemoteNotification(this, title, body)
        }
        catch (e: Exception)
        {
            e.toTreat()
        }
    }

}
