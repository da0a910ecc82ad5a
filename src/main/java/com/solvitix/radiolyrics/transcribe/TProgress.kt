package com.solvitix.radiolyrics.transcribe

/** 文字起こしの進捗状態 */
data class TProgress(
    val queued: Boolean = true,
    val fraction: Float? = null,
    val stage: String = "待機中…"
)
