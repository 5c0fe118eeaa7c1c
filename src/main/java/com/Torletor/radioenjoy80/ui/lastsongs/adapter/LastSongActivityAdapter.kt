/*
 * Binds a list of Song objects to RecyclerView rows inflated from one layout, filling three text
 * views and loading the cover with Glide. The first column's text comes from the overridable
 * firstColumnOf, so a subclass can change only that column and reuse all the binding. setSongs
 * swaps the backing list without notifying, so the caller must call a notify method afterwards for
 * the rows to refresh.
 */
package com.Torletor.radioenjoy80.ui.lastsongs.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.Torletor.radioenjoy80.library.extensions.toTreat
import com.Torletor.radioenjoy80.song.Song
import com.bumptech.glide.Glide

import comPascal.radioenjoy80.R

/**
 * Lists songs one row each: the time it was played, its cover, artist and title.
 */
open class LastSongActivityAdapter(private var songs: ArrayList<Song>) : RecyclerView.Adapter<LastSongActivityAdapter.ViewHolder>() {

    /**
     * Replaces the list; the caller then notifies the change.
     */
    fun setSongs(songs: ArrayList<Song>) {
        // Keeps the caller's list reference rather than a copy, so later changes to that list show
        // up in getItemCount and binding.
        this.songs = songs
    }

    /**
     * The text of the row's first column.
     */
    protected open fun firstColumnOf(song: Song): String = song.time

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.recycler_view_item_song_layout, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // If the list was replaced without a notify call, position can fall outside it. The
        // exception goes to toTreat, and any views not yet set keep what the recycled row showed
        // before.
        try {
            val song = songs[position]
            holder.firstColumnTextView.text = firstColumnOf(song)
            holder.artistTextView.text = song.singerName
            holder.titleTextView.text = song.songName
            Glide.with(holder.coverImageView).load(song.songPictureUrl).into(holder.coverImageView)
        } catch (e: Exception) {
            e.toTreat()
        }
    }

    override fun getItemCount(): Int {
        return songs.size
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Views are looked up once per holder. The artist goes into the view with id title, and
         * the song name into the one with id subtitle.
         */
        val firstColumnTextView: TextView = view.findViewById(R.id.time)
        val coverImageView: ImageView = view.findViewById(R.id.largeIcon)
        val artistTextView: TextView = view.findViewById(R.id.title)
        val titleTextView: TextView = view.findViewById(R.id.subtitle)
    }
}
