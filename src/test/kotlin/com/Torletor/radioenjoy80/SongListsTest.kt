/*
 * Drives the history and top-songs screens against the tests' station server and compares their
 * lists with what that server answers. rows reads each laid-out row's three text columns.
 * waitForList runs the host until the list is filled and the loading wrapper is gone. stationRows
 * fetches the same address and keeps only the named JSON fields, so expected rows come from the
 * server rather than being typed in. The parser test calls private parse methods by reflection on
 * hand-written input. The failure test swaps global URLs and restores them in finally.
 */
package com.Torletor.radioenjoy80

import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.Torletor.radioenjoy80.host.AppHost
import com.Torletor.radioenjoy80.host.openMainWithTrack
import com.Torletor.radioenjoy80.radio.RadioEnum
import com.Torletor.radioenjoy80.radio.radios
import com.Torletor.radioenjoy80.shared.Constantes
import com.Torletor.radioenjoy80.song.Song
import com.Torletor.radioenjoy80.ui.lastsongs.LastSongActivity
import com.Torletor.radioenjoy80.ui.lastsongs.LastSongGetterAsync
import com.Torletor.radioenjoy80.ui.topsongs.TopSongActivity
import com.Torletor.radioenjoy80.ui.topsongs.TopSongGetterAsync
import comPascal.radioenjoy80.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.BufferedReader
import java.io.StringReader
import java.net.URL
import org.json.JSONArray

@RunWith(RobolectricTestRunner::class)
class SongListsTest {
    /**
     * Boots with the test station, whose clock the tests move on.
     */
    @Before fun boot() = AppHost.boot()
    @After fun end() = AppHost.tearDown()

    /**
     * Only children the RecyclerView has laid out are read, so a long list yields just the rows on
     * screen.
     */
    private fun rows(list: RecyclerView) = (0 until list.childCount).map { i ->
        val row = list.getChildAt(i)
        // The column order is time, title, subtitle; in the top list the first column holds the
        // position instead of a time.
        listOf(R.id.time, R.id.title, R.id.subtitle).map { row.findViewById<TextView>(it).text.toString() }
    }

    private fun waitForList(activity: android.app.Activity): RecyclerView {
        val list = activity.findViewById<RecyclerView>(R.id.songsList)
        // Waits up to five seconds of real time; the assert fails if the list stays hidden or
        // empty.
        assertTrue(AppHost.runUntil(5_000) { list.visibility == View.VISIBLE && list.childCount > 0 })
        // Once the list shows, the loading wrapper must be gone, so the two never show together.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loadingViewElementWrapper).visibility)
        return list
    }

    /** The station's own answer at that address, as rows of the given fields. */
    private fun stationRows(url: String, vararg fields: String): List<List<String>> {
        // The body is read as ISO-8859-1, so accented names match the screen only if the app
        // decodes them the same way. JSONArray throws if the answer is not an array.
        val array = JSONArray(URL(url).readText(Charsets.ISO_8859_1))
        // Each row keeps the fields in the order given; getString throws when a field is missing.
        return (0 until array.length()).map { i -> fields.map { array.getJSONObject(i).getString(it) } }
    }

    @Test
    fun playlistMenuListsTheTracksPlayedNewestFirst() {
        // Moves the station one track on before the screen opens, so the history can hold an
        // earlier track as well as the current one, which the size check needs.
        AppHost.nextTrack()
        val main = openMainWithTrack()
        shadowOf(main).clickMenuItem(R.id.menu_playlist)
        // The menu click only asks for the activity; openStarted builds it as the system would.
        val history = AppHost.openStarted() as LastSongActivity
        val rows = rows(waitForList(history))
        assertTrue(rows.size >= 2)
        // The newest row is the track playing now; drop(1) skips its time column.
        assertEquals(listOf(AppHost.playing().artist, AppHost.playing().title), rows[0].drop(1))
        // take(rows.size) because only the rows on screen can be compared.
        assertEquals(stationRows("http://www.radio-one.example/ctkoi/histo.php", "time", "Chanteur", "Music Title").take(rows.size), rows)
    }

    @Test
    fun drawerFirstItemListsTheTopSongsWithTheirPositions() {
        val main = openMainWithTrack()
        // Clicks drawer position 1 with a null view, as a tap on that row would.
        main.findViewById<ListView>(R.id.left_drawer).performItemClick(null, 1, 1)
        val top = AppHost.openStarted() as TopSongActivity
        val rows = rows(waitForList(top))
        // The full server answer must equal the rows, so every top entry is on screen.
        assertEquals(stationRows(Constantes.getTopSongsUrl, "Position", "Chanteur", "Music Title"), rows)
        // Positions must read 1 to 5 in order.
        assertEquals((1..5).map { it.toString() }, rows.map { it[0] })
    }

    @Test
    fun parsersKeepEachWholeRecordAndSkipABrokenOne() {
        val history = LastSongGetterAsync(AppHost.app) {}
        // The parser is private, so it is reached through getDeclaredMethod with isAccessible set.
        val parseHistory = LastSongGetterAsync::class.java.getDeclaredMethod("getLastSongsFor", BufferedReader::class.java).apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val songs = parseHistory.invoke(history, BufferedReader(StringReader(
            """cb([{"Chanteur":"A?","Music Title":"B","Cover":"c\n","time":"10:00"},""" +
            """{"Chanteur":"No time","Music Title":"D"},{"Chanteur":"E","Music Title":"F","time":"09:00"}]);"""))) as ArrayList<Song>
        // Traces the input: the cb(...) wrapper is stripped. "A?" loses its "?". The record
        // without time is dropped and the third is kept. The order stays as given.
        assertEquals(listOf("A" to "10:00", "E" to "09:00"), songs.map { it.singerName to it.time })
        // The cover "c" followed by an escaped newline comes back trimmed to "c"; a record without
        // Cover gets an empty string.
        assertEquals("c", songs[0].songPictureUrl)
        assertEquals("", songs[1].songPictureUrl)

        val top = TopSongGetterAsync(AppHost.app) {}
        val parseTop = TopSongGetterAsync::class.java.getDeclaredMethod("getTopSongsFor", BufferedReader::class.java).apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val ranked = parseTop.invoke(top, BufferedReader(StringReader(
            "<tr>\t{\"Position\":\"2\",\"Chanteur\":\"G\",\"Music Title\":\"H\"}<br><tr>{\"Position\":3,\"Chanteur\":\"I\"}{\"Chanteur\":\"J\"}"))) as ArrayList<Song>
        // Traces the input: the HTML and tab around the objects are ignored. The object with a
        // string Position keeps "2". The object with a numeric Position is dropped. The bare
        // {"Chanteur":"J"} is kept with position "1".
        assertEquals(listOf("2" to "G", "1" to "J"), ranked.map { it.position to it.singerName })
    }

    @Test
    fun listsLeaveTheirLoadingViewEmptyOnAFailureOrANon200() {
        // The URL and station entry are globals shared with other tests, so both are saved here
        // and put back in finally.
        val url = Constantes.getTopSongsUrl
        val radio = radios[RadioEnum.RADIO_ENJOY_80.id]!!
        try {
            var answer: ArrayList<Song>? = null
            // With an unknown host, the getter must still call back, and with an empty list.
            Constantes.getTopSongsUrl = "http://unknown-host.example/top"
            TopSongGetterAsync(AppHost.app) { answer = it }.getTopSongs()
            // answer stays null until the callback runs.
            assertTrue(AppHost.runUntil(5_000) { answer != null })
            assertTrue(answer!!.isEmpty())

            // An existing host answering with a page that is not there; the station's history
            // address is pointed at it too, through copy.
            Constantes.getTopSongsUrl = "http://www.station.example/no-such-page"
            radios[radio.id] = radio.copy(lastTitlesUrl = Constantes.getTopSongsUrl)
            for (screen in listOf(TopSongActivity::class.java, LastSongActivity::class.java)) {
                val list = AppHost.open(screen).findViewById<RecyclerView>(R.id.songsList)
                assertTrue(AppHost.runUntil(5_000) { list.visibility == View.VISIBLE })
                // The list shows but holds no items, rather than leaving the loading view up.
                assertEquals(0, list.adapter!!.itemCount)
            }
        } finally {
            Constantes.getTopSongsUrl = url
            // Restores the original entry so later tests see the real history address.
            radios[radio.id] = radio
        }
    }
}
