package com.Torletor.radioenjoy80.shared.eventbus

import android.graphics.Bitmap

/**
 * This event message is sent when the current track updated.
 */
class CurrentTrackUpdatedMessage(val artistName: String?,
                                 val songName: String?,
                                 val bitmapCover: Bitmap?)
