/*
 * Turns the broadcasts fired by the song notification's buttons into EventBus messages. Each
 * recognised action posts a new message object on the default bus, and subscribers to
 * PlayPauseEventMessage or DestroyEventMessage react to it.
 */
package com.Torletor.radioenjoy80.shared.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.Torletor.radioenjoy80.library.extensions.toTreat
import com.Torletor.radioenjoy80.shared.eventbus.DestroyEventMessage
import com.Torletor.radioenjoy80.shared.eventbus.PlayPauseEventMessage
import org.greenrobot.eventbus.EventBus

/**
 * This receiver is designed to catch the intents sent from the notification buttons i.e :
 *  - play or pause
 *  - destroy
 */
class NotificationActionBroadcastReceiver : BroadcastReceiver() {

    private val TAG = "NotificationActionBroadcastReceiver"

    override fun onReceive(context: Context?, intent: Intent?) {

        try
        {
            // A null intent or an action string that matches none of the constants selects no
            // branch, so nothing is posted.
            when(intent?.action)
            {
                NOTIFICATION_ACTION_STRING_EXTRA_PLAY_OR_PAUSE ->
                {
                    // fire event
                    EventBus.getDefault().post(PlayPauseEventMessage())
                }

                NOTIFICATION_ACTION_STRING_EXTRA ->
                {
                }

                NOTIFICATION_ACTION_STRING_EXTRA_DESTROY ->
                {
                    // The inner catch hands a failure while posting the destroy message to
                    // toTreat; the outer catch covers the rest of the dispatch.
                    try {
                        EventBus.getDefault().post(DestroyEventMessage())
                    } catch (e: Exception) {
                        e.toTreat()
                    }
                }
            }
        }
        catch (e: Exception) {
            e.toTreat()
        }
    }
}
