/*
 * Holds the display details for one artist: type, place, active years, tags, MusicBrainz link and
 * a Wikipedia summary, link and image.
 */
package com.solvitix.radiolyrics.info

data class ArtistInfo(
    val name: String,
    val type: String?,          // 個人 / グループ / ...
    val country: String?,
    val area: String?,
    val begin: String?,
    val end: String?,
    val disambiguation: String?,
    val tags: List<String>,
    val musicBrainzUrl: String?,
    val wikiExtract: String?,
    val wikiUrl: String?,
    val wikiImage: String?,
)
