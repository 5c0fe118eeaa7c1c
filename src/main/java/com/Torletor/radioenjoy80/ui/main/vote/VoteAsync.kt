/*
 * Sends one vote as an HTTP GET on a background thread and tells the user the result with a Toast.
 * The Handler is made in onPreExecute, on the thread that starts the task. doInBackground later
 * posts the Toast through it, so the task must be started from the main thread. Only a 200
 * response whose body has been read leads to a message. Other statuses and exceptions end without
 * one.
 */
package com.Torletor.radioenjoy80.ui.main.vote

import android.app.Activity
import android.os.AsyncTask
import android.os.Handler
import android.widget.Toast
import com.Torletor.radioenjoy80.library.extensions.toTreat
import com.Torletor.radioenjoy80.shared.Constantes
import java.io.BufferedReader
import java.io.InputStreamReader
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import org.apache.http.client.methods.HttpGet
import org.apache.http.impl.client.DefaultHttpClient
import org.apache.http.params.BasicHttpParams
import org.apache.http.params.HttpConnectionParams

/**
 * The activity is held weakly, so get() can return null by the time the Toast is built.
 */
class VoteAsync(val activityReference: WeakReference<Activity>, val url: String) :
        AsyncTask<Void, String, Void>() {
    var concernedLine: String? = null
    private var myHandler: Handler? = null

    override fun onPreExecute() {
        try {
            super.onPreExecute()
            // onPreExecute runs on the starting thread, so this Handler uses that thread's looper.
            // doInBackground dereferences it with !!, so it depends on this line having run.
            myHandler = Handler()
        }catch ( e: Exception) {e.printStackTrace()}
    }

    override fun doInBackground(vararg params: Void): Void? {
        try {
            val myParams = BasicHttpParams()
            // Connect and read both give up after 10000 ms, so a silent server ends in an
            // exception rather than holding a pool thread.
            HttpConnectionParams.setConnectionTimeout(myParams, 10000)
            HttpConnectionParams.setSoTimeout(myParams, 10000)
            val httpClient = DefaultHttpClient(myParams)
            val httpGet = HttpGet(url)
            val response = httpClient.execute(httpGet)
            val statusLine = response.statusLine
            val statusCode = statusLine.statusCode

            // Only status 200 leads to a Toast. A 404 or 500, for example, returns null with no
            // message.
            return if (statusCode == HttpURLConnection.HTTP_OK) {
                val entity = response.entity
                val content = entity.content
                val reader = BufferedReader(InputStreamReader(content,"UTF8"))
                // use reads the whole body and closes the reader and the response stream before
                // the Runnable is posted.
                val inputAsString = reader.use { it.readText() }
                // Toasts must be shown from the main thread, so the answer is handed to the
                // Handler.
                myHandler!!.post(Runnable {
                    try {
                    // inputAsString est le contenu de la page en cours
                        if (!inputAsString.contains(Constantes.remerciementVote)){
                            // Any page without the thanks text, whatever its cause, is reported as
                            // an already-voted answer.
                            Toast.makeText(activityReference.get(), Constantes.vousAvezDejaVote, Toast.LENGTH_LONG).show()

                        }else {
                            Toast.makeText(activityReference.get(), Constantes.remerciementVote, Toast.LENGTH_LONG).show()
                        }

                        reader.close()

                    }catch (e: Exception) {e.toTreat()}
                })

                null
            } else {
                null
            }
        } catch (e: Exception) {
            e.toTreat()
        }

        // The task always produces null, and nothing is handed on to onPostExecute.
        return null
    }
}
