/*
 * Shows a list of recently played songs. onCreate builds the screen with a loading view and an
 * empty list adapter, and each onResume asks LastSongGetterAsync for the songs on a worker thread.
 * The result comes back through a callback that posts to the main looper, where the loading view
 * is hidden, the list shown and the adapter refilled. One flavor also paints a gradient behind the
 * status bar, navigation bar and action bar.
 */
package com.Torletor.radioenjoy80.ui.lastsongs

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.Torletor.radioenjoy80.library.extensions.toTreat
import com.Torletor.radioenjoy80.shared.Constantes
import com.Torletor.radioenjoy80.ui.lastsongs.adapter.LastSongActivityAdapter

import comPascal.radioenjoy80.BuildConfig
import comPascal.radioenjoy80.R

class LastSongActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)

            supportActionBar?.setTitle(R.string.activity_historic_songs_title)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            setContentView(R.layout.activity_songs_list)
            // The loading view stays up until the fetch callback swaps it for the list, even when
            // that list comes back empty.
            findViewById<View>(R.id.loadingViewElementWrapper).visibility = View.VISIBLE
            findViewById<View>(R.id.songsList).visibility = View.GONE
            // The adapter starts with no songs so the RecyclerView has one to hold; onResume later
            // fills this same instance through a cast.
            val songsListAdapter = LastSongActivityAdapter(arrayListOf())
            findViewById<RecyclerView>(R.id.songsList).adapter = songsListAdapter
            findViewById<RecyclerView>(R.id.songsList).layoutManager = LinearLayoutManager(this)

            // This branch runs only for the FLAVOR_SLOWLY_RADIO flavor.
            if(BuildConfig.FLAVOR == Constantes.FLAVOR_SLOWLY_RADIO) {
                val gradientDrawable = ContextCompat.getDrawable(this, R.drawable.slowly_gradient_action_bar)

                // System bar colors and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS need Lollipop, so older
                // devices only get the action bar gradient below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    window.apply {
                        // let the window draw the system bar backgrounds
                        addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

                        // Transparent bars let the window background gradient show through them.
                        statusBarColor = ContextCompat.getColor(this@LastSongActivity, android.R.color.transparent)
                        navigationBarColor = ContextCompat.getColor(this@LastSongActivity, android.R.color.transparent)

                        // finally set the gradient as the window background
                        setBackgroundDrawable(gradientDrawable)
                    }
                }

                supportActionBar?.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.slowly_gradient_action_bar))
            }
        } catch (e: Exception) {
            e.toTreat()
        }
    }

    override fun onResume() {
        try {
            super.onResume()

            // This runs on every resume, so returning to the screen fetches the list again.
            LastSongGetterAsync(this){

                val runnable = Runnable{
                    findViewById<View>(R.id.loadingViewElementWrapper).visibility = View.GONE
                    findViewById<View>(R.id.songsList).visibility = View.VISIBLE
                    (findViewById<RecyclerView>(R.id.songsList).adapter as LastSongActivityAdapter).setSongs(it)
                    (findViewById<RecyclerView>(R.id.songsList).adapter as LastSongActivityAdapter).notifyDataSetChanged()
                    findViewById<RecyclerView>(R.id.songsList).scheduleLayoutAnimation()
                }

                // The callback runs on the fetch thread, and views may only be touched on the main
                // thread, hence the post.
                Handler(Looper.getMainLooper()).post(runnable)

            }.getLastSongs()
        } catch (e: Exception) {
            e.toTreat()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem) : Boolean {
        // The home id is the up arrow enabled in onCreate, and it simply closes the activity.
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else super.onOptionsItemSelected(item)
    }
}
