/*
 * Fetches the top-songs page over HTTP on a new background thread and turns it into Song objects
 * that it passes to a callback. getTopSongs sends a GET to Constantes.getTopSongsUrl with
 * 10-second connect and read timeouts and decodes the body with a charset chosen by build flavor.
 * It then hands the reader to getTopSongsFor, which cuts brace-delimited JSON objects out of the
 * text. Every callback invocation runs on that worker thread, and the callback gets an empty list
 * when the request fails or throws.
 */
package com.Torletor.radioenjoy80.ui.topsongs

import android.content.Context

import com.Torletor.radioenjoy80.library.extensions.toTreat
import com.Torletor.radioenjoy80.shared.Constantes
import com.Torletor.radioenjoy80.song.Song

import comPascal.radioenjoy80.BuildConfig

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.util.ArrayList

import kotlin.text.Charsets

import org.apache.http.client.methods.HttpGet
import org.apache.http.impl.client.DefaultHttpClient
import org.apache.http.params.BasicHttpParams
import org.apache.http.params.HttpConnectionParams
import org.apache.http.params.HttpParams
import org.json.JSONObject

class TopSongGetterAsync (val context: Context?, val funToExecuteAtEnd: (songs: ArrayList<Song>) -> Unit) {

    fun getTopSongs() {
        // Each call starts its own thread, and the callback is invoked from it, not from the main
        // thread.
        Thread{
        try {
            val httpParameters: HttpParams = BasicHttpParams()
            HttpConnectionParams.setConnectionTimeout(httpParameters, 10000)
            HttpConnectionParams.setSoTimeout(httpParameters, 10000)
            val httpClient = DefaultHttpClient(httpParameters)
            val httpGet = HttpGet(Constantes.getTopSongsUrl)
            val httpResponse = httpClient.execute(httpGet)

            val statusLine = httpResponse.statusLine
            // For any status other than 200 the callback gets an empty list, so the caller's
            // loading view is still hidden.
            if (statusLine.statusCode == HttpURLConnection.HTTP_OK) {
                    val httpEntity = httpResponse.entity
                    funToExecuteAtEnd.invoke(
                            getTopSongsFor(BufferedReader(InputStreamReader(httpEntity.content, if (BuildConfig.FLAVOR == Constantes.FLAVOR_ENJOY_80_NAME)
                            {
                                Charsets.ISO_8859_1
                            }else{
                                Charsets.UTF_8
                            }))))
            } else funToExecuteAtEnd.invoke(arrayListOf())



        } catch (e: Exception) {
            e.toTreat()
            // An empty list is still delivered after an error, so the caller can leave its loading
            // state.
            funToExecuteAtEnd.invoke(arrayListOf())
        }
        }.start()
    }

    /**
     * Returns an empty list for a null reader. Malformed entries are skipped one at a time rather
     * than aborting the whole parse.
     */
    private fun getTopSongsFor(inputStream: BufferedReader?): ArrayList<Song> {
        val songs = ArrayList<Song>()

        if(inputStream!=null) {
            try {
                // use closes the reader when parsing ends, even on failure. Before scanning, the
                // text is stripped of <tr>, <br> and tabs.
                inputStream.use {  reader ->
                    var text: String = reader.readText().replace("<tr>", "").replace("<br>", "").replace("\t", "")

                    while (text.indexOf("{") != -1) {
                        try {
                            // Each object spans from the first '{' to the first '}', so the scan
                            // expects flat objects without nested braces. For
                            // x{"Position":"2"}y{...} the first pass parses {"Position":"2"} and
                            // leaves y{...}.
                            val start = text.indexOf("{")
                            val endB = text.indexOf("}")
                            val jsonResponse = JSONObject(text.substring(start, endB + 1))
                            // A missing key falls back to position "1" or an empty string. A key
                            // whose value is not a string fails the cast, and the catch below
                            // drops that entry.
                            val position = if (jsonResponse.has("Position")) jsonResponse["Position"] as String else "1"
                            val artist = if (jsonResponse.has(Constantes.chanteurNameJson)) jsonResponse[Constantes.chanteurNameJson] as String else ""
                            val title = if (jsonResponse.has(Constantes.musicTitleJson)) jsonResponse[Constantes.musicTitleJson] as String else ""
                            val cover = if (jsonResponse.has(Constantes.coverNameJson)) jsonResponse[Constantes.coverNameJson] as String else ""
                            val song = Song(position, artist, title, cover)
                            songs.add(song)

                        } catch (e: Exception) {
                            // If a '}' comes before the next '{', substring gets a start past its
                            // end and throws. That entry is skipped, and the cut below removes the
                            // text up to that '}', so scanning still advances.
                            e.toTreat()
                        }
                        // No closing brace left: the text would never shrink
                        if (text.indexOf("}") == -1) break
                        text = text.substring(text.indexOf("}") + 1)
                    }
                }
            } catch (e: Exception) {
                e.toTreat()
            }

        }
        return songs
    }
}
