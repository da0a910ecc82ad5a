package com.solvitix.radiolyrics.info

/**
 * A parsed "Artist - Title" (or reversed "Title / Artist") split. [artist] is null when the title
 * couldn't be split confidently.
 */
data class ParsedTitle(
    val raw: String,
    val artist: String?,
    val title: String
)
