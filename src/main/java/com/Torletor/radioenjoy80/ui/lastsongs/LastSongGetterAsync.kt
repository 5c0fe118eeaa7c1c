/*
 * Fetches the latest played titles over HTTP on its own thread and hands them to a callback as
 * Song objects. getLastSongs starts the thread and sends a GET to the current radio's
 * lastTitlesUrl with 10 second timeouts. On status 200 it reads the body through getLastSongsFor,
 * which cuts the text into brace-delimited chunks and builds a Song from each chunk that parses.
 * The callback is called on the worker thread, with an empty list on any failure.
 */
package com.Torletor.radioenjoy80.ui.lastsongs

import android.content.Context

import com.Torletor.radioenjoy80.library.extensions.clean
import com.Torletor.radioenjoy80.library.extensions.toTreat
import com.Torletor.radioenjoy80.radio.getCurrentRadioFor
import com.Torletor.radioenjoy80.shared.Constantes
import com.Torletor.radioenjoy80.shared.utilities.getRxSharedPrefForContext
import com.Torletor.radioenjoy80.song.Song

import comPascal.radioenjoy80.BuildConfig

import java.io.BufferedReader
import java.net.HttpURLConnection

import kotlin.text.Charsets

import org.apache.http.client.methods.HttpGet
import org.apache.http.impl.client.DefaultHttpClient
import org.apache.http.params.BasicHttpParams
import org.apache.http.params.HttpConnectionParams
import org.json.JSONObject

/**
 * funToExecuteAtEnd is invoked from the worker thread, not the main thread, so callers must switch
 * threads before touching views.
 */
class LastSongGetterAsync(val context: Context?, val funToExecuteAtEnd: (songs:ArrayList<Song>) -> Unit) {

    fun getLastSongs(){
        val getLastSongsThread: Thread = object : Thread() {
            override fun run() {
                try {
                    val httpParams = BasicHttpParams()

                    //Set the timeout in milliseconds until a connection is established.
                    // The default value is zero, that means the timeout is not used.
                    val timeoutConnection = 10000
                    HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection)
                    // Set the default socket timeout (SO_TIMEOUT)
                    // in milliseconds which is the timeout for waiting for data.
                    val timeoutSocket = 10000
                    HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket)

                    val httpClient = DefaultHttpClient(httpParams)
                    // A null context makes the non-null assertion throw inside the try, and the
                    // callback then receives an empty list.
                    val getLastSongs = HttpGet(getCurrentRadioFor(context!!.getRxSharedPrefForContext()).lastTitlesUrl)
                    val httpResponse = httpClient.execute(getLastSongs)
                    val status = httpResponse.statusLine
                    // On a status other than 200 the callback gets an empty list, so the screen
                    // still leaves its loading view.
                    if (status.statusCode == HttpURLConnection.HTTP_OK) {
                        val entity = httpResponse.entity
                        val inputStream = entity.content
                        // The ISO-8859-1 charset is used only for the FLAVOR_ENJOY_80_NAME flavor;
                        // otherwise UTF-8.
                        funToExecuteAtEnd(getLastSongsFor(inputStream.bufferedReader(if(BuildConfig.FLAVOR == Constantes.FLAVOR_ENJOY_80_NAME) Charsets.ISO_8859_1 else Charsets.UTF_8)))
                    } else funToExecuteAtEnd(arrayListOf())
                } catch (e: Exception) {
                    e.toTreat()
                    // Any exception above still ends with the callback, so the caller is not left
                    // waiting on its loading view.
                    funToExecuteAtEnd(arrayListOf())
                }
            }
        }

        // start returns at once; the result arrives only through the callback.
        getLastSongsThread.start()
    }

    /**
     * This handles flat objects only: each chunk runs from the first "{" to the first "}" in the
     * remaining text.
     */
    private fun getLastSongsFor(inputStream: BufferedReader?): ArrayList<Song>{
        val toReturn: ArrayList<Song> = ArrayList()
        try {
            if(inputStream != null){
                val buff = inputStream.use { it.readText() }

                // On récupère les données voulues
                var remainingJson = buff
                // For the text [{"a":"1"},{"a":"2"}], the first pass takes {"a":"1"} and then cuts
                // the text after that "}" to ,{"a":"2"}]. The loop ends once no "{" is left.
                while(remainingJson.indexOf("{") != -1){
                    try {
                        val firstBracket = remainingJson.indexOf("{")
                        // If a "}" comes before the next "{", lastBracket is smaller than
                        // firstBracket and substring throws. The catch below skips that chunk, and
                        // the cut after that "}" still moves the loop forward.
                        val lastBracket = remainingJson.indexOf("}")+1 // +1 pour inclure l'accolade fermante
                        val currentJson = remainingJson.substring(firstBracket, lastBracket)
                        val jsonObject = JSONObject(currentJson)

                        // Singer, title and "time" must be strings. A missing key or another type
                        // throws, and only that entry is dropped, not the whole list.
                        val chanteur = (jsonObject[Constantes.chanteurNameJson] as String).clean()
                        val title = (jsonObject[Constantes.musicTitleJson] as String).clean()
                        // The cover is optional: when it is absent the Song gets an empty string,
                        // and when present its newlines are removed.
                        val albumCover = if(jsonObject.has(Constantes.coverNameJson)){
                            (jsonObject[Constantes.coverNameJson] as String).replace("\n","")
                        } else {
                            ""
                        }
                        val date = jsonObject["time"] as String

                        val song = Song(singerName = chanteur, songName = title, songPictureUrl = albumCover, time = date)
                        toReturn.add(song)
                    } catch(e2: Exception){
                        e2.toTreat()
                    }

                    // Sans accolade fermante restante, on ne peut plus avancer
                    val closingBracket = remainingJson.indexOf("}")
                    if (closingBracket == -1) break
                    // Each pass drops the text up to and including the first "}", so the remaining
                    // text always shrinks and the loop ends.
                    remainingJson = remainingJson.substring(closingBracket + 1)
                }
                inputStream.close()
            }
        } catch (e: Exception) {
            e.toTreat()
        }

        return toReturn
    }
}
