package com.solvitix.radiolyrics.record

/** 録音サービスの公開状態（UIが観測） */
data class RecState(
    val active: Boolean = false,
    val station: String = "",
    val title: String? = null,
    val bytes: Long = 0,
    val startedAt: Long = 0,
    val error: String? = null,
)
