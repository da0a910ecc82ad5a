/*
 * Turns a raw now-playing string into a NowInfo by parsing it, searching iTunes for the track,
 * then looking the artist up on MusicBrainz and Wikipedia. lookup is the entry point: it runs on
 * the IO dispatcher and wraps each lookup in runCatching, so a thrown error becomes a null part
 * instead of failing the call. Two concurrent maps persist across calls: finished results keyed by
 * the raw string, and artist details keyed by artist name.
 */
package com.solvitix.radiolyrics.info

import android.net.Uri
import com.solvitix.radiolyrics.data.Http
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object ArtistInfoRepository {

    private val cache = ConcurrentHashMap<String, NowInfo>()
    private val artistCache = ConcurrentHashMap<String, ArtistInfo>()

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    suspend fun lookup(raw: String): NowInfo = withContext(Dispatchers.IO) {
        // A cached result returns at once, skipping parsing and every network request.
        cache[raw]?.let { return@withContext it }
        val parsed = TitleParser.parse(raw)

        val trackInfo = runCatching { searchItunes(parsed) }.getOrNull()
        // The iTunes artist name is preferred when a track was found; otherwise the parsed artist
        // is used, and if that is null too the artist lookup is skipped.
        val artistName = trackInfo?.artist ?: parsed.artist
        // Only non-null artist results are stored, so a failed or empty artist lookup is retried
        // on the next call.
        val artist = artistName?.let { name ->
            artistCache[name] ?: runCatching { lookupArtist(name) }.getOrNull()
                ?.also { artistCache[name] = it }
        }

        NowInfo(parsed, trackInfo, artist).also {
            // Results with neither track nor artist data are returned but not cached, so the same
            // raw string is looked up again later.
            if (trackInfo != null || artist != null) cache[raw] = it
        }
    }

    // 曲: iTunes Search, JP ストア
    internal fun searchItunes(p: ParsedTitle): TrackInfo? {
        // Null parts are dropped before joining, so a missing artist leaves just the title as the
        // term.
        val term = listOfNotNull(p.artist, p.title).joinToString(" ")
        val json = Http.getStringOrNull(
            "https://itunes.apple.com/search?term=${enc(term)}&country=JP&lang=ja_jp&media=music&entity=song&limit=10"
        ) ?: return null
        val results = JSONObject(json).optJSONArray("results") ?: return null
        if (results.length() == 0) return null

        val candidates = (0 until results.length()).map { results.getJSONObject(it) }
        // Takes the first candidate whose artistName contains the parsed artist or is contained in
        // it, ignoring case; with no parsed artist or no match, the first result is used.
        val best = p.artist?.let { a ->
            candidates.firstOrNull { j ->
                val an = j.optString("artistName")
                an.contains(a, true) || a.contains(an, true)
            }
        } ?: candidates.first()

        return TrackInfo(
            title = best.optString("trackName"),
            artist = best.optString("artistName"),
            album = best.optString("collectionName").ifBlank { null },
            releaseDate = best.optString("releaseDate").take(10).ifBlank { null },
            genre = best.optString("primaryGenreName").ifBlank { null },
            artworkUrl = best.optString("artworkUrl100").ifBlank { null }
                ?.replace("100x100bb", "600x600bb"),
            storeUrl = best.optString("trackViewUrl").ifBlank { null },
        )
    }

    // アーティスト: MusicBrainz + Wikipedia
    internal fun lookupArtist(name: String): ArtistInfo? {
        // These stay null or empty unless MusicBrainz returns an accepted match.
        var type: String? = null; var country: String? = null; var area: String? = null
        var begin: String? = null; var end: String? = null; var disamb: String? = null
        var tags: List<String> = emptyList(); var mbUrl: String? = null

        Http.getStringOrNull(
            "https://musicbrainz.org/ws/2/artist/?query=${enc("artist:\"$name\"")}&fmt=json&limit=3"
        )?.let { json ->
            val a = JSONObject(json).optJSONArray("artists")?.optJSONObject(0)
            // Only the first hit is read, and only when its score is at least 85; a missing score
            // reads as 0 and is rejected.
            if (a != null && a.optInt("score") >= 85) {
                type = a.optString("type").ifBlank { null }?.let { typeJa(it) }
                country = a.optString("country").ifBlank { null }
                area = a.optJSONObject("area")?.optString("name")?.ifBlank { null }
                a.optJSONObject("life-span")?.let {
                    begin = it.optString("begin").ifBlank { null }
                    end = it.optString("end").ifBlank { null }
                }
                disamb = a.optString("disambiguation").ifBlank { null }
                // Tags are ordered by descending count, blank names are dropped, and at most eight
                // are kept.
                tags = a.optJSONArray("tags")?.let { arr ->
                    (0 until arr.length()).map { arr.getJSONObject(it) }
                        .sortedByDescending { it.optInt("count") }
                        .map { it.optString("name") }
                        .filter { it.isNotBlank() }
                        .take(8)
                } ?: emptyList()
                mbUrl = "https://musicbrainz.org/artist/${a.optString("id")}"
            }
        }

        // English Wikipedia is tried only when the Japanese request fails or gives a
        // disambiguation page.
        val wiki = wikipedia("ja", name)
            ?: wikipedia("en", name)

        // A match that yields only country, area or dates, with no type, tags or Wikipedia page,
        // is treated as not found.
        if (type == null && wiki == null && tags.isEmpty()) return null

        return ArtistInfo(
            name = name,
            type = type, country = country, area = area,
            begin = begin, end = end, disambiguation = disamb, tags = tags,
            musicBrainzUrl = mbUrl,
            wikiExtract = wiki?.optString("extract")?.ifBlank { null },
            wikiUrl = wiki?.optJSONObject("content_urls")
                ?.optJSONObject("mobile")?.optString("page"),
            wikiImage = wiki?.optJSONObject("thumbnail")?.optString("source"),
        )
    }

    private fun wikipedia(lang: String, name: String): JSONObject? {
        // Spaces become underscores, then Uri.encode escapes the rest, including '/', so the name
        // stays one path segment.
        val path = Uri.encode(name.replace(' ', '_'))
        val json = Http.getStringOrNull(
            "https://$lang.wikipedia.org/api/rest_v1/page/summary/$path"
        ) ?: return null
        val j = JSONObject(json)
        // A disambiguation page counts as no result, which lets the caller fall through to the
        // next language.
        if (j.optString("type") == "disambiguation") return null
        return j
    }

    /**
     * Other MusicBrainz types are passed through unchanged.
     */
    private fun typeJa(t: String) = when (t) {
        "Person" -> "個人"
        "Group" -> "グループ"
        "Character" -> "キャラクター"
        "Orchestra" -> "オーケストラ"
        "Choir" -> "合唱団"
        else -> t
    }
}
