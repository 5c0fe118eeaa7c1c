/*
 * Builds and posts two kinds of notifications: the ongoing song notification under
 * GLOBAL_NOTIFICATION_BASE_ID, drawn with a custom RemoteViews layout coloured from the cover
 * picture, and the one-off remote message notification under ID_NOTIFICATION_REMOTE.
 * getSongNotificationWith returns a configured builder, createSongNotificationWith builds and
 * posts it, and updateNotificationWith reposts using the title, subtitle and picture stored by the
 * last of those two calls, so it should follow one of them. In every song variant the play/pause
 * button sends a media button intent and the close button sends a broadcast to
 * NotificationActionBroadcastReceiver. On API 26+ the channel from createLocalNotificationChannel
 * must exist before posting.
 */
package com.Torletor.radioenjoy80.shared.notification

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.Build
import android.support.v4.media.session.PlaybackStateCompat
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.media.session.MediaButtonReceiver.buildMediaButtonPendingIntent
import com.Torletor.radioenjoy80.library.extensions.toTreat
import com.Torletor.radioenjoy80.radio.getCurrentRadioFor
import com.Torletor.radioenjoy80.shared.Constantes
import com.Torletor.radioenjoy80.shared.utilities.ColorUtil
import com.Torletor.radioenjoy80.shared.utilities.getRxSharedPrefForContext
import com.Torletor.radioenjoy80.ui.main.MainRadioLauncher
import comPascal.radioenjoy80.BuildConfig
import comPascal.radioenjoy80.R

/**
 * Build and set the params for the notification channel.
 * This is for android Oreo or above (API 26+)
 * Importance to DEFAULT, with no sound and no vibration
 */
fun createLocalNotificationChannel(
        channelId: String,
        channelName: String,
        channelDescription: String,
        context: Context): String {
    // NotificationChannel exists only from API 26, so callers must guard this call by SDK version,
    // as getNotificationBuilderForAndroidVersion does.
    val channel = NotificationChannel(channelId, channelName,
            NotificationManager.IMPORTANCE_DEFAULT)

    channel.apply {
        lightColor = context.getColor(R.color.White)
        lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        description = channelDescription
        importance = NotificationManager.IMPORTANCE_DEFAULT
        // A null sound and a null vibration pattern keep the channel silent, so reposting the song
        // notification on every track or state change makes no noise.
        setSound(null, null)
        vibrationPattern = null
    }

    val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // The system keeps one channel per ID, so calling this each time a builder is requested does
    // not create duplicates.
    notificationManager.createNotificationChannel(channel)
    // The ID is returned unchanged so a caller can pass it straight to NotificationCompat.Builder.
    return channelId

}

// We store those values to reuse them when updating the notification
private var storedTitle: String = ""
/**
 * These module-level values are shared by the three song functions; until the first get or create
 * call they hold an empty title and subtitle and a null picture.
 */
private var storedSubTitle: String = ""
private var storedSongPicture: Bitmap? = null

/**
 * Build the song notification.
 */
fun NotificationCompat.Builder.getSongNotificationWith(context: Context, title: String, subtitle: String,
                                                       songPicture: Bitmap, isPlaying: Boolean): NotificationCompat.Builder {

    // Recording the values lets updateNotificationWith later redraw the notification when only the
    // play state changes.
    storedTitle = title
    storedSubTitle = subtitle
    storedSongPicture = songPicture

    val pendingIntent: PendingIntent
    // The button asks for the opposite of the current state: ACTION_PAUSE while playing,
    // ACTION_PLAY while paused, delivered as a media button event rather than through
    // NotificationActionBroadcastReceiver.
    if (isPlaying) {
        pendingIntent = buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PAUSE)
    } else {
        pendingIntent = buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PLAY)
    }

    val intent = Intent(context, NotificationActionBroadcastReceiver::class.java)
    intent.action = NOTIFICATION_ACTION_STRING_EXTRA_DESTROY
    // With request code 0 and no flags, an equal Intent yields the same existing PendingIntent, so
    // repeated builds share one close intent.
    val closeIntent = PendingIntent.getBroadcast(context, 0, intent, 0)

    // One RemoteViews is reused below for the plain, expanded and heads-up layouts.
    val contentView = getSongNotificationContentViewFor(title,
            subtitle, songPicture, context, isPlaying, pendingIntent, closeIntent)

    // The builder is returned without posting; the caller builds and notifies it. setOngoing(true)
    // with setAutoCancel(false) keeps the notification from being swiped away or removed by a tap,
    // and setOnlyAlertOnce stops later updates from alerting again.
    return setContentTitle(title)
            .setContentText(subtitle)
            .setLargeIcon(songPicture)
            .setContentIntent(PendingIntent.getActivity(context,
                    0, Intent(context, MainRadioLauncher::class.java), 0))
            .setCategory(Notification.CATEGORY_PROGRESS)
            .setOngoing(true)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setContent(contentView)
            .setCustomBigContentView(contentView)
            .setCustomContentView(contentView)
            .setCustomHeadsUpContentView(contentView)
            .setSmallIcon(R.drawable.ic_music)
            .setOnlyAlertOnce(true)
            .setAutoCancel(false)
            .apply {
                // On Android N and above priority is the default level; below N it is set to 0,
                // the same level.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) priority =
                        NotificationCompat.PRIORITY_DEFAULT else priority = 0
            }

}

/**
 * Display or update the song notification.
 */
@SuppressLint("CheckResult")
fun NotificationCompat.Builder.createSongNotificationWith(context: Context, title: String, subtitle: String,
                                                          songPicture: Bitmap, isPlaying: Boolean) {
    // Same setup as getSongNotificationWith, but the result is posted at once.
    try {
        storedTitle = title
        storedSubTitle = subtitle
        storedSongPicture = songPicture

        val pendingIntent: PendingIntent
        if (isPlaying) {
            pendingIntent = buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PAUSE)
        } else {
            pendingIntent = buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PLAY)
        }

        val intent = Intent(context, NotificationActionBroadcastReceiver::class.java)
        intent.action = NOTIFICATION_ACTION_STRING_EXTRA_DESTROY
        val closeIntent = PendingIntent.getBroadcast(context, 0, intent, 0)

        // Display or update the notification
        NotificationManagerCompat.from(context).apply {
            val contentView = getSongNotificationContentViewFor(title,
                    subtitle, songPicture, context, isPlaying, pendingIntent, closeIntent)

            // Posting under the fixed ID replaces the visible song notification in place instead
            // of adding a second one.
            notify(GLOBAL_NOTIFICATION_BASE_ID, setContentTitle(title)
                    .setContentText(subtitle)
                    .setLargeIcon(songPicture)
                    .setContentIntent(PendingIntent.getActivity(context, 0,
                            Intent(context, MainRadioLauncher::class.java), 0))
                    .setCategory(Notification.CATEGORY_PROGRESS)
                    .setOngoing(true)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setContent(contentView)
                    .setCustomBigContentView(contentView)
                    .setCustomContentView(contentView)
                    .setCustomHeadsUpContentView(contentView)
                    .setSmallIcon(R.drawable.ic_music)
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(false)
                    .apply {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) priority =
                                NotificationCompat.PRIORITY_DEFAULT else priority = 0
                    }
                    .build())
        }


    } catch (e: Exception) {
        // Any failure goes to toTreat, and if it happens before notify nothing is posted.
        e.toTreat()
    }

}

/**
 * Update the song notification, based on the stored values.
 */
fun NotificationCompat.Builder.updateNotificationWith(context: Context, isPlaying: Boolean) {
    // Only the play state is a parameter; the text and picture come from the stored values.
    try {
        val pendingIntent: PendingIntent
        if (isPlaying) {
            pendingIntent = buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PAUSE)
        } else {
            pendingIntent = buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PLAY)
        }

        val intent = Intent(context, NotificationActionBroadcastReceiver::class.java)
        intent.action = NOTIFICATION_ACTION_STRING_EXTRA_DESTROY
        val closeIntent = PendingIntent.getBroadcast(context, 0, intent, 0)

        // Display or update the notification
        NotificationManagerCompat.from(context).apply {
            // Uses the values stored by the last getSongNotificationWith or
            // createSongNotificationWith call.
            val contentView = getSongNotificationContentViewFor(storedTitle,
                    storedSubTitle, storedSongPicture, context, isPlaying, pendingIntent, closeIntent)

            // Same ID as createSongNotificationWith, so this replaces that notification instead of
            // adding one.
            notify(GLOBAL_NOTIFICATION_BASE_ID, setContentTitle(storedTitle)
                    .setContentText(storedSubTitle)
                    .setLargeIcon(storedSongPicture)
                    .setContentIntent(PendingIntent.getActivity(context, 0,
                            Intent(context, MainRadioLauncher::class.java), 0))
                    .setCategory(Notification.CATEGORY_PROGRESS)
                    .setOngoing(true)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setContent(contentView)
                    .setCustomBigContentView(contentView)
                    .setCustomContentView(contentView)
                    .setCustomHeadsUpContentView(contentView)
                    .setSmallIcon(R.drawable.ic_music)
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(false)
                    .apply {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) priority =
                                NotificationCompat.PRIORITY_DEFAULT else priority = 0
                    }
                    .build())
        }


    } catch (e: Exception) {
        e.toTreat()
    }

}


/**
 * Clear the song notification.
 */
fun clearSongNotification(context: Context) {
    try {
        NotificationManagerCompat.from(context).apply {
            // Only the song notification is removed; a remote message shown under
            // ID_NOTIFICATION_REMOTE stays.
            cancel(GLOBAL_NOTIFICATION_BASE_ID)
        }
    } catch (e: Exception) {
        e.toTreat()
    }

}

/**
 * Build the custom content view of the song notification.
 */
private fun getSongNotificationContentViewFor(title: String, subtitle: String,
                                              songPicture: Bitmap?, context: Context,
                                              isPlaying: Boolean, askPlayPauseIntent: PendingIntent,
                                              askDestroyIntent: PendingIntent): RemoteViews? {
    try {
        // We retrieve our colors from the picture
        val colorList = ColorUtil.getColor(songPicture)
        // Index 0 is the background colour and index 1 the text colour, so ColorUtil.getColor must
        // return at least two entries; fewer throws and the method returns null.
        val backgroundColor = colorList[0]
        val textColor = colorList[1]

        // And Custom View also to customize our notification otherwise it will be generic
        val contentView = RemoteViews(context.packageName,
                R.layout.notification_layout)
        // For the Kif Radio flavor, we show the current radio name
        if (BuildConfig.FLAVOR == Constantes.FLAVOR_KIF_RADIO_NAME) {
            // For this flavor the label shows the current radio's name resource in upper case;
            // every other flavor shows the app name.
            contentView.setTextViewText(R.id.appName, context.getString(getCurrentRadioFor(getRxSharedPrefForContext(context)).name).uppercase())
        } else {
            contentView.setTextViewText(R.id.appName, context.getString(R.string.app_name))
        }
        contentView.setTextViewText(R.id.title, title)
        contentView.setTextViewText(R.id.subtitle, subtitle)
        contentView.setTextColor(R.id.appName, textColor)
        contentView.setTextColor(R.id.title, textColor)
        contentView.setTextColor(R.id.subtitle, textColor)
        contentView.setImageViewBitmap(R.id.largeIcon, songPicture)
        contentView.setImageViewResource(R.id.smallIcon, R.drawable.ic_music)
        // setInt calls the named method on the view inside the notification: the small icon is
        // tinted with the text colour and the overlay with the background colour.
        contentView.setInt(R.id.smallIcon, "setColorFilter", textColor)
        contentView.setInt(R.id.foregroundImage, "setColorFilter", backgroundColor)
        contentView.setInt(R.id.background, "setBackgroundColor", backgroundColor)

        // The theme's selectableItemBackground is resolved to a resource ID for the buttons' touch
        // feedback; getResourceId falls back to 0 when the attribute is missing, and recycle
        // releases the TypedArray.
        val attrs = intArrayOf(R.attr.selectableItemBackground)
        val typedArray = context.obtainStyledAttributes(attrs)
        val buttonBackground = typedArray.getResourceId(0, 0)
        typedArray.recycle()


        // The icon shows the action a tap performs: pause while playing, play while paused,
        // matching the intent passed in.
        if (isPlaying)
            contentView.setImageViewBitmap(R.id.ic_0, BitmapFactory.decodeResource(context.resources, R.drawable.pause))
        else
            contentView.setImageViewBitmap(R.id.ic_0, BitmapFactory.decodeResource(context.resources, R.drawable.play))

        // ic_0 fires the play/pause media intent, and ic_1 below fires the destroy broadcast.
        contentView.setOnClickPendingIntent(R.id.ic_0, askPlayPauseIntent)
        contentView.setInt(R.id.ic_0, "setColorFilter", textColor)
        contentView.setInt(R.id.ic_0, "setBackgroundResource", buttonBackground)

        contentView.setOnClickPendingIntent(R.id.ic_1, askDestroyIntent)
        contentView.setInt(R.id.ic_1, "setColorFilter", textColor)
        contentView.setInt(R.id.ic_1, "setBackgroundResource", buttonBackground)

        return contentView

    } catch (e: Exception) {
        e.toTreat()
    }

    // Reached only after an exception, so callers receive null instead of a view.
    return null
}

/**
 * Build and show notification
 */
fun NotificationCompat.Builder.buildRemoteNotification(
        context: Context, title: String?, description: String?) {

    // Remote messages use their own ID, so they sit beside the song notification, and each new
    // message replaces the previous one.
    try {
        // Display or update the notification
        NotificationManagerCompat.from(context).apply {
            // Unlike the song notification it plays the default notification sound, uses high
            // priority, is removed when tapped, and FLAG_UPDATE_CURRENT refreshes the extras of
            // any existing matching PendingIntent.
            notify(ID_NOTIFICATION_REMOTE, setContentTitle(title)
                    .setContentText(description)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(PendingIntent.getActivity(context, 0,
                            Intent(context, MainRadioLauncher::class.java), PendingIntent.FLAG_UPDATE_CURRENT))
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(description))
                    .setSmallIcon(R.drawable.appli_icon)
                    .setAutoCancel(true)
                    .build())
        }


    } catch (e: Exception) {
    }

}
