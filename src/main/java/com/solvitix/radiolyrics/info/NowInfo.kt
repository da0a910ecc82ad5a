package com.solvitix.radiolyrics.info

/**
 * The parsed title plus whatever was found for the track and the artist. Each looked-up part is
 * independently nullable.
 */
data class NowInfo(
    val parsed: ParsedTitle,
    val track: TrackInfo?,
    val artist: ArtistInfo?
)
