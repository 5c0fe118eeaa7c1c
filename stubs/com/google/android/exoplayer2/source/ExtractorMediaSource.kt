package com.google.android.exoplayer2.source

import android.net.Uri
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.extractor.ExtractorsFactory
import com.google.android.exoplayer2.upstream.DataSource

/**
 * Stand-in for ExoPlayer's ExtractorMediaSource, which the served ExoPlayer (2.14.2) no longer
 * has: its Factory, with the members MusicService calls, hands on to the served
 * ProgressiveMediaSource, which loads and extracts the stream the same way.
 */
class ExtractorMediaSource private constructor() {

    class Factory(private val dataSourceFactory: DataSource.Factory) {

        private var extractorsFactory: ExtractorsFactory = DefaultExtractorsFactory()

        fun setExtractorsFactory(extractorsFactory: ExtractorsFactory): Factory {
            this.extractorsFactory = extractorsFactory
            return this
        }

        fun createMediaSource(uri: Uri): MediaSource {
            // Gives a ProgressiveMediaSource; the library's factory returns an
            // ExtractorMediaSource.
            return ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
                .createMediaSource(MediaItem.fromUri(uri))
        }
    }
}
