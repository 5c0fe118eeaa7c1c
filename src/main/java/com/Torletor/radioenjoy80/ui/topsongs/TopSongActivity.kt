/*
 * Screen that lists top songs fetched by TopSongGetterAsync. onCreate shows the loading view,
 * hides the list and installs an empty TopSongActivityAdapter. Each onResume starts a new fetch.
 * Its callback posts to the main looper, which swaps the loading view for the list and hands the
 * songs to the adapter.
 */
package com.Torletor.radioenjoy80.ui.topsongs

import android.os.Handler
import android.os.Looper
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.Torletor.radioenjoy80.library.extensions.toTreat
import com.Torletor.radioenjoy80.ui.topsongs.adapter.TopSongActivityAdapter

import comPascal.radioenjoy80.R

class TopSongActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)

            supportActionBar?.setTitle(R.string.activity_top_songs_title)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            setContentView(R.layout.activity_songs_list)

            findViewById<RelativeLayout>(R.id.loadingViewElementWrapper).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.songsList).visibility = View.GONE

            // An empty adapter is installed up front because the result handler in onResume casts
            // the list's adapter to TopSongActivityAdapter.
            findViewById<RecyclerView>(R.id.songsList).adapter = TopSongActivityAdapter(ArrayList())
            findViewById<RecyclerView>(R.id.songsList).layoutManager =LinearLayoutManager(this)

        } catch (e: Exception) {
            e.toTreat()
        }
    }

    override fun onResume() {
        try {
            super.onResume()

            // Runs on every resume, so returning to the screen fetches again. The callback arrives
            // on the getter's worker thread, so view changes are posted to the main thread.
            TopSongGetterAsync(this){ songs ->
                Handler(Looper.getMainLooper()).post {
                    findViewById<RelativeLayout>(R.id.loadingViewElementWrapper).visibility = View.GONE
                    findViewById<RecyclerView>(R.id.songsList).visibility = View.VISIBLE

                    (findViewById<RecyclerView>(R.id.songsList).adapter as TopSongActivityAdapter).setSongs(songs)
                    // After the new list is set, every row is rebound.
                    findViewById<RecyclerView>(R.id.songsList).adapter?.notifyDataSetChanged()

                    // Plays the list's layout animation on the next layout pass, so the rows
                    // animate in once the data arrives.
                    findViewById<RecyclerView>(R.id.songsList).scheduleLayoutAnimation()
                }
            }.getTopSongs()

        } catch (e: Exception) {
            e.toTreat()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }
}
