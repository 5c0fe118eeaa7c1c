/*
 * Fetches the now-playing information of the selected radio over HTTP and stores the artist,
 * title, cover URL and cover bitmap in the shared metadataUpdaterAsync holder. It then pushes the
 * text to the media session and posts a CurrentTrackUpdatedMessage on the main thread. start()
 * fixes the order: open the response, parse the text fields, load the cover (which needs the cover
 * URL the parse just set), send the metadata, then post the event. Each call spawns one new
 * thread. Every failure is passed to toTreat and swallowed, so a failed cycle leaves the "loading"
 * placeholders or the radio icon.
 */
package com.Torletor.radioenjoy80

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat

import com.Torletor.radioenjoy80.library.extensions.clean
import com.Torletor.radioenjoy80.library.extensions.toTreat
import com.Torletor.radioenjoy80.radio.getCurrentRadioFor
import com.Torletor.radioenjoy80.services.MusicService
import com.Torletor.radioenjoy80.services.MusicService.Companion.metadataUpdaterAsync
import com.Torletor.radioenjoy80.shared.Constantes
import com.Torletor.radioenjoy80.shared.eventbus.CurrentTrackUpdatedMessage
import com.Torletor.radioenjoy80.shared.utilities.getRxSharedPrefForContext

import comPascal.radioenjoy80.BuildConfig
import comPascal.radioenjoy80.R

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets

import org.apache.http.client.methods.HttpGet
import org.apache.http.impl.client.DefaultHttpClient
import org.apache.http.params.BasicHttpParams
import org.apache.http.params.CoreProtocolPNames
import org.apache.http.params.HttpConnectionParams
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

/**
 * @brief Classe de la tache gérant les informations de musique en cours de lecture
 */
class UpdateCoverAndTitleThread
/**
 * @brief Constructeur de la classe
 * @param context
 */(val context: Context) {

    /**
     * @brief Méthode obtenant les informations de la musique en cours de lecture
     * @return le flux de lecture des informations, ou null en cas d'échec
     */
    val getCurrentTrackInformations: BufferedReader?
        get() {
            // result stays null on any status other than 200 or on any exception, and start() then
            // skips the whole cycle.
            var result: BufferedReader? = null
            try {
                val httpParams = BasicHttpParams()
                // Both the connect and read timeouts are 10000 ms, so a stalled server ends in an
                // exception caught below instead of holding the thread.
                HttpConnectionParams.setConnectionTimeout(httpParams, 10000)
                HttpConnectionParams.setSoTimeout(httpParams, 10000)
                val client = DefaultHttpClient(httpParams)
                client.params.setParameter(CoreProtocolPNames.USER_AGENT, context.getString(R.string.user_agent))
                // The endpoint comes from the radio saved in shared preferences, so a radio change
                // takes effect on the next call.
                val response = client.execute(HttpGet(getCurrentRadioFor(getRxSharedPrefForContext(context)).getInformationsUrl))
                val statusLine = response.statusLine
                val statusCode = statusLine.statusCode
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    val content = response.entity.content

                    // The charset depends on the build flavor: ISO-8859-1 for the flavor named by
                    // FLAVOR_ENJOY_80_NAME, UTF-8 otherwise. The reader wraps the open entity
                    // stream, and the caller must read and close it.
                    result = BufferedReader(InputStreamReader(content, if (Constantes.FLAVOR_ENJOY_80_NAME == BuildConfig.FLAVOR) StandardCharsets.ISO_8859_1 else StandardCharsets.UTF_8))

                }
            } catch (e: Exception) {
                toTreat(e)
            }

            return result
        }

    /**
     * @brief Lance un thread obtenant les informations de la musique en cours, met à jour les métadonnées de la session média et publie le changement de musique
     */
    fun start() {
        try {
            // The network and parse sequence runs off the caller's thread. A null reader skips
            // both the metadata update and the event.
            Thread {
                val currentTrackInformations = getCurrentTrackInformations
                if (currentTrackInformations != null) {
                    updateLocalInformationsWith(currentTrackInformations)
                    // This must follow updateLocalInformationsWith because it reads the coverImage
                    // that step has just set.
                    getBitmapFromUrl()
                    sendTrackInfo(metadataUpdaterAsync?.chanteurName
                            ?: "", metadataUpdaterAsync?.songName ?: "", context)
                    // The event is posted through the main looper, so subscribers run on the UI
                    // thread.
                    Handler(Looper.getMainLooper()).post {
                        try {
                            // The fallbacks apply only when metadataUpdaterAsync or one of its
                            // fields is null: the loading string for the text and the radio icon
                            // for the cover.
                            EventBus.getDefault().post(
                                    CurrentTrackUpdatedMessage(
                                            metadataUpdaterAsync?.chanteurName
                                                    ?: context.getString(R.string.chargement_en_cours),
                                            metadataUpdaterAsync?.songName
                                                    ?: context.getString(R.string.chargement_en_cours),
                                            metadataUpdaterAsync?.songCoverBitmap
                                                    ?: BitmapFactory.decodeResource(context.resources, getCurrentRadioFor(getRxSharedPrefForContext(context)).iconDrawable))
                            )
                        } catch (e: Exception) {
                            toTreat(e)
                        }
                    }
                }
            }.start()
        } catch (e: Exception) {
            toTreat(e)
        }

    }

    /**
     * @brief Méthode obtenant l'image de la jaquette de l'album de la musique en cours de lecture
     */
    private fun getBitmapFromUrl() {
        try {
            // The radio icon is set first, so a missing cover URL, a non-200 status or a failed
            // download leaves the icon as the cover.
            metadataUpdaterAsync?.songCoverBitmap = BitmapFactory.decodeResource(context.resources, getCurrentRadioFor(getRxSharedPrefForContext(context)).iconDrawable)

            // In the BBR_HITS_40 flavor the cover is always the radio's main icon, and any cover
            // URL is ignored.
            if (Constantes.FLAVOR_BBR_HITS_40 == BuildConfig.FLAVOR) {
                metadataUpdaterAsync?.songCoverBitmap = BitmapFactory.decodeResource(context.resources, getCurrentRadioFor(getRxSharedPrefForContext(context)).mainIconDrawable!!)
            } else {
                if (metadataUpdaterAsync?.coverImage != null && metadataUpdaterAsync?.coverImage != "") {
                    val httpParams = BasicHttpParams()
                    HttpConnectionParams.setConnectionTimeout(httpParams, 10000)
                    HttpConnectionParams.setSoTimeout(httpParams, 10000)
                    // This request only checks the status. When it is 200, the image is fetched
                    // again through URL.content and decoded.
                    val responseCover = DefaultHttpClient(httpParams).execute(HttpGet(metadataUpdaterAsync?.coverImage))
                    val statusLineCover = responseCover.statusLine
                    val statusCodeCover = statusLineCover.statusCode
                    if (statusCodeCover == HttpURLConnection.HTTP_OK) {
                        val inputStreamCover = URL(metadataUpdaterAsync?.coverImage).content as InputStream
                        // decodeStream returns null when the bytes are not a decodable image, and
                        // the field is then left null.
                        metadataUpdaterAsync?.songCoverBitmap = BitmapFactory.decodeStream(inputStreamCover)
                        inputStreamCover.close()
                    }
                }
            }
        } catch (e: Exception) {
            toTreat(e)
        }
    }

    /**
     * @brief Méthode mettant à jour les attributs à partir des informations obtenues
     * @param bufferedReader Flux de bytes à lire
     */
    private fun updateLocalInformationsWith(bufferedReader: BufferedReader?) {
        try {
            // Placeholders are set first, so a failed read or parse below shows "loading" and no
            // cover URL instead of the previous track's data.
            metadataUpdaterAsync?.chanteurName = context.getString(R.string.chargement_en_cours)
            metadataUpdaterAsync?.songName = context.getString(R.string.chargement_en_cours)
            metadataUpdaterAsync?.coverImage = ""
            if (bufferedReader == null) {
                return
            }
        } catch (e: Exception) {
            toTreat(e)
            return
        }

        val textResponse: String
        try {
            // use closes the reader after the whole body is read, even if reading throws.
            textResponse = bufferedReader.use { it.readText() }
        } catch (e: Exception) {
            toTreat(e)
            return
        }

        try {
            // The text from the first "{" through the first "}" is kept. For example,
            // cb({"a":"x"}); yields {"a":"x"}. Without a "{", start is -1 and substring throws,
            // which the catch below handles.
            val start = textResponse.indexOf("{")
            val end = textResponse.indexOf("}") + 1
            val parsedText = textResponse.substring(start, end)
            val jObject = JSONObject(parsedText)

            // A missing key falls back to the placeholder, or to an empty cover URL. A value that
            // is not a String fails the cast, which the catch handles while keeping the fields
            // already set. The artist and title pass through clean(); the cover URL does not.
            if (jObject.has(Constantes.chanteurNameJson)) {
                metadataUpdaterAsync?.chanteurName = (jObject.get(Constantes.chanteurNameJson) as String).clean()
            } else {
                metadataUpdaterAsync?.chanteurName = context.getString(R.string.chargement_en_cours)
            }
            if (jObject.has(Constantes.musicTitleJson)) {
                metadataUpdaterAsync?.songName = (jObject.get(Constantes.musicTitleJson) as String).clean()
            } else {
                metadataUpdaterAsync?.songName = context.getString(R.string.chargement_en_cours)
            }
            if (jObject.has(Constantes.coverNameJson)) {
                metadataUpdaterAsync?.coverImage = jObject.get(Constantes.coverNameJson) as String
            } else {
                metadataUpdaterAsync?.coverImage = ""
            }

            bufferedReader.close()
        } catch (e: Exception) {
            toTreat(e)
        }

    }

    companion object {
        /**
         * Builds fresh metadata for MusicService.mMediaSession. Nothing is set when the session is
         * null, and no bitmap is attached.
         */
        fun sendTrackInfo(chanteurName: String, songName: String, context: Context) {
            try {
                val metadataBuilder = MediaMetadataCompat.Builder()

                // The media ID is the current time in whole seconds, so calls made in different
                // seconds get different IDs.
                metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, (System.currentTimeMillis() / 1000).toString())
                // The title is "artist - song". For example, chanteurName "A" and songName "B"
                // give "A - B".
                metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, "$chanteurName - $songName")
                // Artist "A" and song "B" give the title and display title "A - B".
                metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, "$chanteurName - $songName")
                // In the BBR_HITS_40 flavor the artist fields hold the station's name resource;
                // other flavors repeat the "artist - song" string.
                if (Constantes.FLAVOR_BBR_HITS_40 == BuildConfig.FLAVOR) {
                    metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, context.getString(getCurrentRadioFor(getRxSharedPrefForContext(context)).name))
                    metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, context.getString(getCurrentRadioFor(getRxSharedPrefForContext(context)).name))
                } else {
                    metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "$chanteurName - $songName")
                    metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, "$chanteurName - $songName")
                }
                MusicService.mMediaSession?.setMetadata(metadataBuilder.build())

            } catch (e: Exception) {
                // The nested try catches an exception thrown by toTreat itself and passes it to
                // toTreat once more instead of letting it escape.
                try {
                    toTreat(e)
                } catch (e1: Exception) {
                    toTreat(e1)
                }

            }

        }
    }

}
