package com.Torletor.radioenjoy80.radio

/**
 * Name and description are resource IDs; mainIconDrawable is null when there is no separate main
 * icon.
 */
class Radio(
    val id: Int,
    val iconDrawable: Int,
    val name: Int,
    val description: Int,
    val getInformationsUrl: String,
    val lastTitlesUrl: String,
    val hasTopSongMenu: Boolean,
    val stationuRL: String,
    val facebookUrl: String,
    val radioWebSiteUrl: String,
    val contactEmail: String,
    val mainIconDrawable: Int?,
    val instagramUrl: String,
    val twitterUrl: String
    )
