package com.Torletor.radioenjoy80

import android.content.Context
import android.graphics.Bitmap
import android.os.AsyncTask

import com.Torletor.radioenjoy80.library.extensions.toTreat

class UpdateCoverAndTitleAsyncExecutor

/**
 * Constructeur de la classe
 */(private val contextElement: Context) : AsyncTask<Void, String?, Void?>() {
    var songCoverBitmap: Bitmap? = null
    var chanteurName: String? = null
    var coverImage: String? = null
    var songName: String? = null

    /**
     * Initialisation des informations de la musique
     */
    init {
        try {
            chanteurName = ""
            coverImage = ""
            songName = ""
        } catch (e: Exception) {
            toTreat(e)
        }
    }

    /**
     * Méthode lançant la mise à jour des informations de la musique toutes les 6 secondes tant que la tâche n'est pas annulée
     *
     * @param params Paramètre
     */
    override fun doInBackground(vararg params: Void?): Void? {
        // Une erreur n'arrête pas la boucle, seule l'annulation y met fin
        while (true) {
            try {
                // Each pass starts a new fetch thread without waiting for the previous one, so one
                // request goes out every 6 seconds whatever the response time.
                while (!isCancelled) {
                    UpdateCoverAndTitleThread(contextElement).start()
                    Thread.sleep(6000)
                }
                return null
            } catch (e: Exception) {
                // If the wait is interrupted, the error lands here and the outer loop checks
                // isCancelled again before going on.
                toTreat(e)
            }
        }
    }

}
