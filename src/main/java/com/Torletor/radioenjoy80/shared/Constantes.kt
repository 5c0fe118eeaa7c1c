/*
 * Shared string constants: flavor names, vote and top-song endpoints, the JSON keys for track
 * data, and the vote messages shown to users. Most are `var`, so other code can reassign them at
 * runtime.
 */
package com.Torletor.radioenjoy80.shared

import comPascal.radioenjoy80.BuildConfig

object Constantes {

    val FLAVOR_ENJOY_80_NAME = "radioEnjoy80"
    val FLAVOR_KIF_RADIO_NAME = "kifradio"
    val FLAVOR_BBR_HITS_40 = "bbrhits40"
    val FLAVOR_SLOWLY_RADIO = "slowly"
    val FLAVOR_DEMO = "demo"
    /**
     * As a `const val`, this compile-time constant is inlined wherever it is used as a
     * SharedPreferences key.
     */
    const val SHARED_PREF_LAST_PAUSE_TIMESTAMP = "SHARED_PREF_LAST_PAUSE_TIMESTAMP"

    var getTopSongsUrl : String = "http://www.station.example/vote/vote3/top5radio"

    var urlBoutonPlus : String = "http://www.station.example/vote/appli_plus.php"
    var urlBoutonMoins : String = "http://www.station.example/vote/appli_moins.php"
    var musicTitleJson = "Music Title"
    var chanteurNameJson = "Chanteur"
    // La casse de la clé JSON de la pochette dépend du flavor
    var coverNameJson = if (BuildConfig.FLAVOR == FLAVOR_ENJOY_80_NAME || BuildConfig.FLAVOR == FLAVOR_SLOWLY_RADIO)
        "Cover"
    else
        "cover"
    @JvmField
    var remerciementVote = "Merci pour votre vote"
    @JvmField
    var vousAvezDejaVote = "Vous avez déjà voté pour ce titre"
    var inconnu = "inconnu"

}
