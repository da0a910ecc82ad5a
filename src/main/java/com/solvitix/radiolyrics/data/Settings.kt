/*
 * Holds the transcription configuration as an immutable value, choosing between the on-device
 * engine and an external API endpoint with its key, model and language.
 */
package com.solvitix.radiolyrics.data

import com.solvitix.radiolyrics.transcribe.WhisperModels

data class Settings(
    val apiKey: String = "",
    val endpoint: String = DEFAULT_ENDPOINT,
    val model: String = "whisper-1",
    val language: String = "ja",
    val splitBySong: Boolean = true,
    // 文字起こしエンジン: local = 端末内（既定）／api = 外部API
    val engine: String = ENGINE_LOCAL,
    val localModel: String = WhisperModels.DEFAULT,
    val threads: Int = 0,
) {
    /**
     * Any engine value other than ENGINE_API, including an unknown string, counts as local.
     */
    val isLocal: Boolean get() = engine != ENGINE_API

    companion object {
        const val DEFAULT_ENDPOINT = "https://api.openai.com/v1/audio/transcriptions"
        const val ENGINE_LOCAL = "local"
        const val ENGINE_API = "api"
    }
}
