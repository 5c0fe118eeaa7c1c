/*
 * Keeps a fixed catalog of stations keyed by RadioEnum id, groups them into one list per build
 * flavor, and saves and reads the station the user picked. onUserHasSelectedRadio writes the
 * chosen id into RxSharedPreferences under CURRENT_SELECTED_RADIO_BY_USER. getCurrentRadioFor
 * reads that id back only for the two flavors with several stations, turns it into an entry of
 * radios, and uses a per-flavor default for ids it does not know. The flavor lists and the lookup
 * both dereference radios with !!, so every id they name needs an entry there. Exceptions raised
 * while saving or reading are passed to toTreat.
 */
package com.Torletor.radioenjoy80.radio

import com.Torletor.radioenjoy80.library.extensions.toTreat
import com.Torletor.radioenjoy80.shared.Constantes
import com.f2prateek.rx.preferences2.RxSharedPreferences

import comPascal.radioenjoy80.BuildConfig
import comPascal.radioenjoy80.R

/**
 * Name and description are resource IDs; mainIconDrawable is null when there is no separate main
 * icon.
 * Being a data class, two instances with the same fields compare equal.
 */
data class Radio(
    val id: Int,
    val iconDrawable: Int,
    val name: Int,
    val description: Int,
    val getInformationsUrl: String,
    val lastTitlesUrl: String,
    val hasTopSongMenu: Boolean,
    val stationUrl: String,
    val facebookUrl: String,
    val radioWebSiteUrl: String,
    val contactEmail: String,
    val mainIconDrawable: Int?,
    val instagramUrl: String,
    val twitterUrl: String
    )

/**
 * Preference key holding the selected station id as an integer; onUserHasSelectedRadio writes it
 * and getCurrentRadioFor reads it, so renaming it makes earlier saved choices unreachable and
 * every user gets the flavor's default station.
 */
val CURRENT_SELECTED_RADIO_BY_USER = "CURRENT_SELECTED_RADIO_BY_USER"

/**
 * Keyed by RadioEnum id, and each entry repeats the same id as its `id`; keep the two equal.
 * `hashMapOf` keeps the last value for a repeated key, so two entries sharing an id would silently
 * drop the first. Fields the station lacks are given as an empty string, and `mainIconDrawable` as
 * null.
 */
val radios = hashMapOf(
        RadioEnum.RADIO_ENJOY_80.id to Radio(RadioEnum.RADIO_ENJOY_80.id
                , R.drawable.appli_icon
                , R.string.app_name
                , R.string.activity_splashscreen_description
                , "http://radio-one.example/appli_android"
                , "http://www.radio-one.example/ctkoi/histo.php"
                , true
                , "http://radio.radio-one.example"
                , "https://www.facebook.com/exampleradioone"
                , "http://www.radio-one.example"
                , "contact-admin@radio-one.example"
                , null
                , ""
                , ""
        ),
        RadioEnum.KIF_RADIO_KIF.id to Radio(RadioEnum.KIF_RADIO_KIF.id
                , R.drawable.radio_icon_kif
                , R.string.radio_kif_kif_name
                , R.string.radio_kif_kif_description
                , "http://www.radio-one.example/Projet01/stationtwo/channel1/live.php"
                , "http://www.radio-one.example/Projet01/stationtwo/channel1/index.php"
                , false
                , "http://main.station-two.example"
                , "https://www.facebook.com/stationtwo.webradios"
                , "http://www.station-two.example"
                , "infos@station-two.example"
                , null
                , ""
                , ""
        ),
        RadioEnum.KIF_RADIO_COOL.id to Radio(RadioEnum.KIF_RADIO_COOL.id
                , R.drawable.radio_icon_cool
                , R.string.radio_kif_cool_name
                , R.string.radio_kif_cool_description
                , "http://www.radio-one.example/Projet01/stationtwo/channel2/live.php"
                , "http://www.radio-one.example/Projet01/stationtwo/channel2/index.php"
                , false
                , "http://cool.station-two.example"
                , "https://www.facebook.com/stationtwo.webradios"
                , "http://www.station-two.example"
                , "infos@station-two.example"
                , null
                , ""
                , ""
        ),
        RadioEnum.KIF_RADIO_ROCK.id to Radio(RadioEnum.KIF_RADIO_ROCK.id
                , R.drawable.radio_icon_rock
                , R.string.radio_kif_rock_name
                , R.string.radio_kif_rock_description
                , "http://www.radio-one.example/Projet01/stationtwo/channel3/live.php"
                , "http://www.radio-one.example/Projet01/stationtwo/channel3/index.php"
                , false
                , "http://rock.station-two.example"
                , "https://www.facebook.com/stationtwo.webradios"
                , "http://www.station-two.example"
                , "infos@station-two.example"
                , null
                , ""
                , ""
        ),
        RadioEnum.KIF_RADIO_HITS.id to Radio(RadioEnum.KIF_RADIO_HITS.id
                , R.drawable.radio_icon_hits
                , R.string.radio_kif_hits_name
                , R.string.radio_kif_hits_description
                , "http://www.radio-one.example/Projet01/stationtwo/channel4/live.php"
                , "http://www.radio-one.example/Projet01/stationtwo/channel4/index.php"
                , false
                , "http://hits.station-two.example"
                , "https://www.facebook.com/stationtwo.webradios"
                , "http://www.station-two.example"
                , "contact@station-three.example"
                , null
                , ""
                , ""
        ),
        RadioEnum.BBR_HITS_40.id to Radio(RadioEnum.BBR_HITS_40.id
                , R.drawable.bbr_hits_40
                , R.string.radio_bbr_hit_40_name
                , R.string.radio_bbr_hit_40_description
                , "http://www.radio-one.example/Projet01/stationthree/channel1/live.php"
                , "http://www.radio-one.example/Projet01/stationthree/channel1/index.php"
                , false
                , "https://radio.streemlion.com:2065/stream"
                , "https://www.facebook.com/stationthree/"
                , "http://www.station-three.example/"
                , "contact@station-three.example"
                , R.drawable.bbr_40_main_icon
                , "https://www.instagram.com/stationthree/"
                , "https://twitter.com/stationthree"
        ),
        RadioEnum.BBR_CLUB_80.id to Radio(RadioEnum.BBR_CLUB_80.id
                , R.drawable.bbr_club_80
                , R.string.radio_bbr_club_80_name
                , R.string.radio_bbr_club_80_description
                , "http://www.radio-one.example/Projet01/stationthree/channel2/live.php"
                , "http://www.radio-one.example/Projet01/stationthree/channel2/index.php"
                , false
                , "https://radio.streemlion.com:1935/stream"
                , "https://www.facebook.com/stationthree/"
                , "http://www.station-three.example/"
                , "contact@station-three.example"
                , R.drawable.bbr_club_80_main
                , "https://www.instagram.com/stationthree/"
                , "https://twitter.com/stationthree"
        ),
        RadioEnum.BBR_ROCK_STATION.id to Radio(RadioEnum.BBR_ROCK_STATION.id
                , R.drawable.bbr_rock_station
                , R.string.radio_bbr_rock_name
                , R.string.radio_bbr_rock_description
                , "http://www.radio-one.example/Projet01/stationthree/channel3/live.php"
                , "http://www.radio-one.example/Projet01/stationthree/channel3/index.php"
                , false
                , "https://radio.streemlion.com:1795/stream"
                , "https://www.facebook.com/stationthree/"
                , "http://www.station-three.example/"
                , "contact@station-three.example"
                , R.drawable.bbr_rock_station_main
                , "https://www.instagram.com/stationthree/"
                , "https://twitter.com/stationthree"
        ),
        RadioEnum.BBR_MASTER_MIX.id to Radio(RadioEnum.BBR_MASTER_MIX.id
                , R.drawable.bbr_mastermix
                , R.string.radio_mastermix_name
                , R.string.radio_mastermix_description
                , "http://www.radio-one.example/Projet01/stationthree/channel4/live.php"
                , "http://www.radio-one.example/Projet01/stationthree/channel4/index.php"
                , false
                , "https://radio.streemlion.com:2025/stream"
                , "https://www.facebook.com/stationthree/"
                , "http://www.station-three.example/"
                , "contact@station-three.example"
                , R.drawable.bbr_mastermixx_main
                , "https://www.instagram.com/stationthree/"
                , "https://twitter.com/stationthree"
        ),


        RadioEnum.BBR_JAZZ_BAR_CAFE.id to Radio(RadioEnum.BBR_JAZZ_BAR_CAFE.id
                , R.drawable.bbr_jazz_bar_cafe
                , R.string.radio_jazz_bar_cafe_name
                , R.string.radio_jazz_bar_cafe_description
                , "http://www.radio-one.example/Projet01/stationthree/channel5/live.php"
                , "http://www.radio-one.example/Projet01/stationthree/channel5/index.php"
                , false
                , "https://radio.streemlion.com:1805/stream"
                , "https://www.facebook.com/stationthree/"
                , "http://www.station-three.example/"
                , "contact@station-three.example"
                , R.drawable.bbr_jaz_cafe_main
                , "https://www.instagram.com/stationthree/"
                , "https://twitter.com/stationthree"
        ),

        RadioEnum.BBR_X_STREET_RADIO.id to Radio(RadioEnum.BBR_X_STREET_RADIO.id
                , R.drawable.bbr_street
                , R.string.radio_street_name
                , R.string.radio_street_description
                , "http://www.radio-one.example/Projet01/stationthree/channel6/live.php"
                , "http://www.radio-one.example/Projet01/stationthree/channel6/index.php"
                , false
                , "https://igor.torontocast.com:1545/stream"
                , "https://www.facebook.com/stationthree/"
                , "http://www.station-three.example/"
                , "contact@station-three.example"
                , R.drawable.street_radio_main
                , "https://www.instagram.com/stationthree/"
                , "https://twitter.com/stationthree"
        ),

        RadioEnum.SLOWLY_RADIO.id to Radio(RadioEnum.SLOWLY_RADIO.id
                , R.drawable.appli_icon
                , R.string.app_name
                , R.string.activity_splashscreen_description
                , "http://host-five.example/stationfour/app/live.php"
                , "http://host-five.example/stationfour/app/index.php"
                , true
                , "http://igor.torontocast.com:2150/stream"
                , "https://www.facebook.com/stationfour/"
                , "https://station-four.example"
                , "contact@station-four.example"
                , null
                , "https://www.instagram.com/stationfour/"
                , "https://twitter.com/stationfour"
        ),
        RadioEnum.DEMO_RADIO.id to Radio(RadioEnum.DEMO_RADIO.id
                , R.drawable.appli_icon
                , R.string.app_name
                , R.string.activity_splashscreen_description
                , ""
                , ""
                , false
                , "http://203.0.113.10/fr/30001/mp3_128.mp3?origine=fluxradios"
                , "https://www.developer.example"
                , "https://www.developer.example"
                , "developer@mail.example"
                , null
                , "https://www.developer.example"
                , "https://www.developer.example"
        )
)

/**
 * Stations offered by each build flavor, in the order listed: one each for FLAVOR_ENJOY_80_NAME,
 * FLAVOR_SLOWLY_RADIO and FLAVOR_DEMO, four for FLAVOR_KIF_RADIO_NAME and six for
 * FLAVOR_BBR_HITS_40. Top-level properties of a file are initialized in declaration order, so
 * radios is already filled here, and a missing id makes !! throw while the file's properties are
 * first initialized. Each multi-station list must match the branches for the same flavor in
 * getCurrentRadioFor; a station added here without a branch there can be saved but is read back as
 * the flavor's default.
 */
val radiosListForFlavor = hashMapOf(
        Constantes.FLAVOR_ENJOY_80_NAME to arrayListOf(radios[RadioEnum.RADIO_ENJOY_80.id]!!),
        Constantes.FLAVOR_KIF_RADIO_NAME to arrayListOf(
                radios[RadioEnum.KIF_RADIO_KIF.id]!!,
                radios[RadioEnum.KIF_RADIO_COOL.id]!!,
                radios[RadioEnum.KIF_RADIO_ROCK.id]!!,
                radios[RadioEnum.KIF_RADIO_HITS.id]!!
        ),
        Constantes.FLAVOR_BBR_HITS_40 to arrayListOf(
                radios[RadioEnum.BBR_HITS_40.id]!!,
                radios[RadioEnum.BBR_CLUB_80.id]!!,
                radios[RadioEnum.BBR_ROCK_STATION.id]!!,
                radios[RadioEnum.BBR_MASTER_MIX.id]!!,
                radios[RadioEnum.BBR_JAZZ_BAR_CAFE.id]!!,
                radios[RadioEnum.BBR_X_STREET_RADIO.id]!!
        ),
        Constantes.FLAVOR_SLOWLY_RADIO to arrayListOf(radios[RadioEnum.SLOWLY_RADIO.id]!!),
        Constantes.FLAVOR_DEMO to arrayListOf(radios[RadioEnum.DEMO_RADIO.id]!!)
)

/**
 * Saves radioId without checking it against the current flavor; getCurrentRadioFor later ignores
 * ids outside its flavor's branches. An exception from the preference store is reported through
 * toTreat and swallowed, so the caller gets no signal that the choice was not saved.
 */
fun onUserHasSelectedRadio(radioId: Int, rxSharedPreferences: RxSharedPreferences) {
    try {
        // set stores the integer under the shared key; in this code it is the only place that
        // writes this key.
        rxSharedPreferences.getInteger(CURRENT_SELECTED_RADIO_BY_USER)
                .set(radioId)
    } catch (e: Exception) { e.toTreat() }

}

// Radio of the build flavor; flavors with several stations use the one saved by the user.
fun getCurrentRadioFor(rxSharedPreferences: RxSharedPreferences): Radio {
    // A failed preference read and a !! on a missing map entry inside the try both land in the
    // catch below, so for those cases this function returns a Radio instead of throwing.
    try {
        // BuildConfig.FLAVOR is a constant generated for the build, so a given build only ever
        // takes one of these branches; a flavor name matching none of the Constantes values gets
        // RADIO_ENJOY_80 through the else branch.
        return when (BuildConfig.FLAVOR) {
            // Single-station flavor, so the saved preference is not read at all.
            Constantes.FLAVOR_ENJOY_80_NAME -> radios[RadioEnum.RADIO_ENJOY_80.id]!!
            Constantes.FLAVOR_KIF_RADIO_NAME -> {
                // When nothing has been saved yet, get returns the preference's default value,
                // which reaches the else branch unless it equals one of the four ids below.
                // Example: a saved 7 (BBR_ROCK_STATION) matches no branch here and yields
                // KIF_RADIO_KIF.
                val currentRadioId = rxSharedPreferences.getInteger(CURRENT_SELECTED_RADIO_BY_USER).get()
                // Each branch returns the entry whose id it matched, so this when only lets
                // through the stations listed for FLAVOR_KIF_RADIO_NAME in radiosListForFlavor.
                when (currentRadioId) {
                    RadioEnum.KIF_RADIO_HITS.id -> radios[RadioEnum.KIF_RADIO_HITS.id]!!
                    RadioEnum.KIF_RADIO_ROCK.id -> radios[RadioEnum.KIF_RADIO_ROCK.id]!!
                    RadioEnum.KIF_RADIO_COOL.id -> radios[RadioEnum.KIF_RADIO_COOL.id]!!
                    // KIF_RADIO_KIF is matched explicitly and is also the else fallback, so a
                    // saved 1 and an unknown id give the same station.
                    RadioEnum.KIF_RADIO_KIF.id -> radios[RadioEnum.KIF_RADIO_KIF.id]!!

                    else -> radios[RadioEnum.KIF_RADIO_KIF.id]!!
                }
            }
            Constantes.FLAVOR_BBR_HITS_40 -> {
                // Same pattern as the Kif flavor: a saved 12 (DEMO_RADIO), or an unsaved default
                // matching none of the six ids below, falls through to BBR_HITS_40.
                val currentRadioId = rxSharedPreferences.getInteger(CURRENT_SELECTED_RADIO_BY_USER).get()
                when (currentRadioId) {
                    RadioEnum.BBR_HITS_40.id -> radios[RadioEnum.BBR_HITS_40.id]!!
                    RadioEnum.BBR_CLUB_80.id -> radios[RadioEnum.BBR_CLUB_80.id]!!
                    RadioEnum.BBR_ROCK_STATION.id -> radios[RadioEnum.BBR_ROCK_STATION.id]!!
                    RadioEnum.BBR_MASTER_MIX.id -> radios[RadioEnum.BBR_MASTER_MIX.id]!!
                    RadioEnum.BBR_JAZZ_BAR_CAFE.id -> radios[RadioEnum.BBR_JAZZ_BAR_CAFE.id]!!
                    RadioEnum.BBR_X_STREET_RADIO.id -> radios[RadioEnum.BBR_X_STREET_RADIO.id]!!
                    else -> radios[RadioEnum.BBR_HITS_40.id]!!
                }
            }
            // These flavors have a single station, so the id is fixed and no preference is read.
            Constantes.FLAVOR_SLOWLY_RADIO -> radios[RadioEnum.SLOWLY_RADIO.id]!!
            // The information and last-titles URLs of DEMO_RADIO are empty strings in radios, so
            // callers in this flavor receive empty values for those fields.
            Constantes.FLAVOR_DEMO -> radios[RadioEnum.DEMO_RADIO.id]!!
            else -> radios[RadioEnum.RADIO_ENJOY_80.id]!!
        }
    } catch (e: Exception) {
        // Reported first so the failure is recorded even though the caller still receives a
        // station.
        e.toTreat()
        // The fallback is RADIO_ENJOY_80 whatever BuildConfig.FLAVOR is, so a failure in another
        // flavor's build returns a station outside that flavor's list. This lookup is outside the
        // try, so if that entry were missing its NullPointerException would reach the caller.
        return radios[RadioEnum.RADIO_ENJOY_80.id]!!
    }
}
