package com.solvitix.radiolyrics.ui

import com.solvitix.radiolyrics.data.Station
import com.solvitix.radiolyrics.info.NowInfo

/**
 * UI state snapshot.
 */
data class UiState(
    val query: String = "",
    val global: Boolean = false,
    val results: List<Station> = emptyList(),
    val searching: Boolean = false,
    val searchError: String? = null,
    val current: Station? = null,
    val playingFileTitle: String? = null,
    val isPlaying: Boolean = false,
    val buffering: Boolean = false,
    val playerError: String? = null,
    val nowRaw: String? = null,
    val selectedRaw: String? = null,
    val info: NowInfo? = null,
    val infoLoading: Boolean = false,
    val message: String? = null,
)
