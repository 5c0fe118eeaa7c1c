package com.Torletor.radioenjoy80.ui.topsongs.adapter

import com.Torletor.radioenjoy80.song.Song
import com.Torletor.radioenjoy80.ui.lastsongs.adapter.LastSongActivityAdapter

/**
 * The same rows as the recently played list, led by the song's position in the top.
 */
class TopSongActivityAdapter(songs: ArrayList<Song>) : LastSongActivityAdapter(songs) {

    /**
     * Only the first column differs. The layout and the rest of the binding are inherited
     * unchanged.
     */
    override fun firstColumnOf(song: Song): String = song.position
}
