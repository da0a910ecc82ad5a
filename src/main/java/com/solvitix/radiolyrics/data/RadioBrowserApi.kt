/*
 * Queries the Radio Browser station search across a fixed list of mirror hosts, trying them in
 * order until one returns parseable JSON. Play reports go only to the first host and are skipped
 * for UUIDs starting with custom-. Both calls switch to the IO dispatcher because Http blocks.
 */
package com.solvitix.radiolyrics.data

import java.io.IOException
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray

/**
 * Radio Browser (https://www.radio-browser.info/) のクライアント。
 * 複数のホストを順に試します。
 */
object RadioBrowserApi {

    private val HOSTS = listOf(
        "de1.api.radio-browser.info",
        "de2.api.radio-browser.info",
        "fi1.api.radio-browser.info",
        "nl1.api.radio-browser.info",
    )

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    /** 放送局を検索（クリック数の多い順）。 */
    suspend fun search(
        name: String,
        countryCode: String?,
        limit: Int = 150,
    ): List<Station> = withContext(Dispatchers.IO) {
        val sb = StringBuilder()
        sb.append("hidebroken=true&order=clickcount&reverse=true&limit=$limit")
        // The name is trimmed and URL-encoded, while the country code is appended exactly as
        // given.
        if (name.isNotBlank()) sb.append("&name=${enc(name.trim())}")
        if (!countryCode.isNullOrBlank()) sb.append("&countrycode=$countryCode")
        val qs = sb.toString()

        var lastError: Exception? = null
        // An exception from one host, whether from the network or from JSON parsing, moves on to
        // the next host. Only after all four fail is the last error rethrown.
        for (host in HOSTS) {
            try {
                val body = Http.getString("https://$host/json/stations/search?$qs")
                val arr = JSONArray(body)
                val list = (0 until arr.length()).map { Station.fromRadioBrowser(arr.getJSONObject(it)) }
                // Drops stations without a stream URL or UUID. Duplicate UUIDs keep their first
                // entry, which is the highest clickcount because the query sorts in reverse.
                return@withContext list
                    .filter { it.url.isNotBlank() && it.uuid.isNotBlank() }
                    .distinctBy { it.uuid }
            } catch (e: Exception) {
                lastError = e // 別ホストで再試行
            }
        }
        throw lastError ?: IOException("放送局リストを取得できませんでした")
    }

    /** 再生カウント通知（失敗しても無視）。 */
    suspend fun click(uuid: String): Unit = withContext(Dispatchers.IO) {
        if (uuid.startsWith("custom-")) return@withContext
        Http.getStringOrNull("https://${HOSTS.first()}/json/url/$uuid")
    }
}
