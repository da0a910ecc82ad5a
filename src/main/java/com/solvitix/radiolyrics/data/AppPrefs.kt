/*
 * Keeps the app's favorites, song history and transcription settings in a preferences DataStore.
 * Favorites and history are stored as JSON array strings, and each emission of the store is parsed
 * back into lists. Settings are read field by field, with a default for every missing key. Each
 * write runs inside a suspend edit call, and stored JSON that is blank or malformed reads as an
 * empty list.
 */
package com.solvitix.radiolyrics.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.solvitix.radiolyrics.transcribe.WhisperModels
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

class AppPrefs(private val ctx: Context) {

    // ── お気に入り / 履歴（保存済みJSON文字列をパース） ──
    val favorites: Flow<List<Station>> = ctx.dataStore.data.map { parseArray(it[K.FAV]) { Station.fromJson(it) } }
    /**
     * Newest entries come first, because addHistory prepends each new event.
     */
    val history: Flow<List<SongEvent>> = ctx.dataStore.data.map { parseArray(it[K.HIST]) { SongEvent.fromJson(it) } }

    // ── 設定（クラウド用 + ローカル用）──
    val settings: Flow<Settings> = ctx.dataStore.data.map { p ->
        Settings(
            apiKey = p[K.API] ?: "",
            endpoint = p[K.ENDPOINT] ?: Settings.DEFAULT_ENDPOINT,
            model = p[K.MODEL] ?: "whisper-1",
            language = p[K.LANG] ?: "ja",
            splitBySong = p[K.SPLIT] ?: true,
            engine = p[K.ENGINE] ?: Settings.ENGINE_LOCAL,
            localModel = p[K.LOCAL_MODEL] ?: WhisperModels.DEFAULT,
            threads = p[K.THREADS] ?: 0,
        )
    }

    /**
     * Trims the text fields before storing them, so later reads match what the user meant.
     */
    suspend fun saveSettings(s: Settings) {
        ctx.dataStore.edit {
            it[K.API] = s.apiKey.trim()
            // A blank endpoint or model is stored as its default, so a read never returns an empty
            // value for these.
            it[K.ENDPOINT] = s.endpoint.trim().ifBlank { Settings.DEFAULT_ENDPOINT }
            it[K.MODEL] = s.model.trim().ifBlank { "whisper-1" }
            it[K.LANG] = s.language.trim()
            it[K.SPLIT] = s.splitBySong
            it[K.ENGINE] = s.engine
            it[K.LOCAL_MODEL] = s.localModel
            // Values outside 0..16 are clamped, so 20 is stored as 16 and -1 as 0.
            it[K.THREADS] = s.threads.coerceIn(0, 16)
        }
    }

    suspend fun setFavorites(list: List<Station>) {
        // Overwrites the whole stored list instead of merging with it.
        ctx.dataStore.edit { it[K.FAV] = JSONArray().apply { list.forEach { s -> put(s.toJson()) } }.toString() }
    }

    suspend fun addHistory(e: SongEvent) {
        ctx.dataStore.edit {
            // The list is read inside the same edit block that writes it, so the add is one
            // read-modify-write step.
            val cur = parseArray(it[K.HIST]) { SongEvent.fromJson(it) }
            // 直前と同じ曲なら追加しない
            if (cur.firstOrNull()?.raw == e.raw) return@edit
            // 最新300件まで保持
            val next = (listOf(e) + cur).take(300)
            // With 300 entries already stored, the new event goes first and the oldest entry is
            // dropped.
            it[K.HIST] = JSONArray().apply { next.forEach { s -> put(s.toJson()) } }.toString()
        }
    }

    suspend fun clearHistory() { ctx.dataStore.edit { it.remove(K.HIST) } }

    // 空・不正なJSONは空リストとして扱う
    private fun <T> parseArray(s: String?, f: (JSONObject) -> T): List<T> {
        if (s.isNullOrBlank()) return emptyList()
        // Any exception, even from a single element that is not an object, turns the whole array
        // into an empty list.
        return runCatching {
            val a = JSONArray(s)
            (0 until a.length()).map { i -> f(a.getJSONObject(i)) }
        }.getOrElse { emptyList() }
    }

    /**
     * These key names are the stored identifiers, so renaming one makes its saved value
     * unreachable.
     */
    private object K {
        val FAV = stringPreferencesKey("favorites")
        val HIST = stringPreferencesKey("history")
        val API = stringPreferencesKey("api_key")
        val ENDPOINT = stringPreferencesKey("endpoint")
        val MODEL = stringPreferencesKey("model")
        val LANG = stringPreferencesKey("language")
        val SPLIT = booleanPreferencesKey("split_by_song")
        val ENGINE = stringPreferencesKey("engine")
        val LOCAL_MODEL = stringPreferencesKey("local_model")
        val THREADS = intPreferencesKey("threads")
    }
}
