package com.Torletor.radioenjoy80.shared.notification

import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import comPascal.radioenjoy80.R

/**
 * The song notification is shown with the Global Notification ID : 1
 *
 * Remote is for every received FCM messages to show
 */
internal const val GLOBAL_NOTIFICATION_BASE_ID = 1
/**
 * Remote messages reuse this single id, so each new message replaces the previous remote
 * notification instead of stacking.
 */
internal const val ID_NOTIFICATION_REMOTE = 67

/**
 * Notification channel
 */
internal const val ID_NOTIFICATION_SERVICE_CHANNEL = "comPascal.radioenjoy80_channel"
/**
 * This constant is not used by the channel creation shown here, which takes its name from the app
 * name string.
 */
internal const val CHANNEL_NAME = "RADIO_ENJOY_80_CHANNEL_NAME"


/**
 * Actions sent from the notification buttons to NotificationActionBroadcastReceiver
 */
internal const val NOTIFICATION_ACTION_STRING_EXTRA = "NOTIFICATION_ACTION_STRING_EXTRA"
/**
 * These strings must match the actions handled in NotificationActionBroadcastReceiver; renaming
 * one here without the other silently disables that button.
 */
internal const val NOTIFICATION_ACTION_STRING_EXTRA_PLAY_OR_PAUSE =
        "NOTIFICATION_ACTION_STRING_EXTRA_PLAY_OR_PAUSE"
internal const val NOTIFICATION_ACTION_STRING_EXTRA_DESTROY =
        "NOTIFICATION_ACTION_STRING_EXTRA_DESTROY"



/**
 * For Oreo +, we need to build a notification channel before building the notification
 */
val getNotificationBuilderForAndroidVersion: (Context) -> NotificationCompat.Builder = { context ->

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Title and description are both the app name, so the channel shows the app name
                // twice in system settings.
                val title = context.getString(R.string.app_name)
                val description = context.getString(R.string.app_name)
                // We ensure the creation only for Android Oreo +
                createLocalNotificationChannel(
                        ID_NOTIFICATION_SERVICE_CHANNEL,
                        title,
                        description,
                        context
                )
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                NotificationCompat.Builder(context, ID_NOTIFICATION_SERVICE_CHANNEL)
            else
                NotificationCompat.Builder(context)
        }
