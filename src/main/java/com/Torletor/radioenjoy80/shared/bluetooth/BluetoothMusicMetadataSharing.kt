/*
 * Publishes the current track to a media session so Bluetooth and other metadata readers can
 * display it. Any failure is caught and passed to `toTreat`.
 */
package com.Torletor.radioenjoy80.shared.bluetooth

import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import com.Torletor.radioenjoy80.library.extensions.toTreat

fun shareWithBluetooth(
    mediaSession: MediaSessionCompat,
    artistName: String,
    songName: String
) {
  try {
    val metaDataBuilder = MediaMetadataCompat.Builder()

    // The media ID is the epoch time in seconds: 12345678 ms becomes "12345". Two calls within the
    // same second therefore share an ID.
    val musicId = System.currentTimeMillis() / 1000L
    metaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, musicId.toString())
    // Title, display title, artist and album artist all get the same combined "artist - song"
    // string, so artist "A" and song "B" give "A - B".
    metaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, "$artistName - $songName")
    metaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, "$artistName - $songName")
    metaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "$artistName - $songName")
    metaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, "$artistName - $songName")
    mediaSession.setMetadata(metaDataBuilder.build())
  } catch (e: Exception) {
    // The nested try keeps a failure inside the first `toTreat` call from escaping.
    try {
      e.toTreat()
    } catch (e2: Exception) {
      e2.toTreat()
    }
  }
}
