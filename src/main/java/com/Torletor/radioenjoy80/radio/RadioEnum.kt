/*
 * Fixed integer ids, 0 to 12, that key the station catalog and are saved as the user's selected
 * station.
 */
package com.Torletor.radioenjoy80.radio

@Suppress("unused")
enum class RadioEnum(val id: Int) {
    RADIO_ENJOY_80(0),
    KIF_RADIO_KIF(1),
    KIF_RADIO_COOL(2),
    KIF_RADIO_ROCK(3),
    KIF_RADIO_HITS(4),
    BBR_HITS_40(5),
    BBR_CLUB_80(6),
    BBR_ROCK_STATION(7),
    BBR_MASTER_MIX(8),
    BBR_JAZZ_BAR_CAFE(9),
    BBR_X_STREET_RADIO(10),
    SLOWLY_RADIO(11),
    DEMO_RADIO(12)
}
