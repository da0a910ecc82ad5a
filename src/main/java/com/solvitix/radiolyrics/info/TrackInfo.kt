/*
 * Holds details found for one track; only title and artist are non-null.
 */
package com.solvitix.radiolyrics.info

data class TrackInfo(
    val title: String,
    val artist: String,
    val album: String?,
    val releaseDate: String?,
    val genre: String?,
    val artworkUrl: String?,
    val storeUrl: String?
)
