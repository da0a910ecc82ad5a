/*
 * Keeps encrypted recordings in one app folder, where each X.rlk has a sibling X.json metadata
 * cache and X.txt transcript, found by swapping the extension. list scans that folder and builds
 * each entry through load, sorted newest first. migrateLegacy and import both write into a
 * temporary ".part" file and check it with Rlk.readInfo before renaming it into place.
 * cleanupParts deletes leftover ".part" files. import names its output through baseName, from the
 * start time and the title.
 */
package com.solvitix.radiolyrics.record

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.OpenableColumns
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * 録音データの管理（暗号化 RLK 専用）。
 */
object RecordingStore {

    data class Cue(val t: Long, val title: String)

    data class Recording(
        val file: File,
        val title: String,
        val station: String,
        val startedAt: Long,
        val size: Long,
        val transcript: String?,
        val cues: List<Cue>,
        val format: String
    )

    /**
     * Falls back to filesDir/Music when external storage is unavailable; mkdirs runs on every call
     * and its result is ignored, so an existing folder is fine.
     */
    fun dir(ctx: Context): File =
        (ctx.getExternalFilesDir(Environment.DIRECTORY_MUSIC)
            ?: File(ctx.filesDir, "Music")).let { File(it, "recordings") }.apply { mkdirs() }

    /**
     * Only the name without its extension matters, so legacy "a.mp3" and its converted "a.rlk"
     * share "a.json"; migrateLegacy relies on this to reuse the metadata.
     */
    fun metaFile(f: File): File = File(f.parentFile, f.nameWithoutExtension + ".json")
    fun transcriptFile(f: File): File = File(f.parentFile, f.nameWithoutExtension + ".txt")

    /**
     * A null title is stored as JSON null, which load and import treat like a missing title rather
     * than an empty one.
     */
    fun metaJson(station: String, title: String?, startedAt: Long, cues: List<Cue>): JSONObject =
        JSONObject().put("station", station).put("title", title ?: JSONObject.NULL)
            .put("startedAt", startedAt)
            .put("cues", JSONArray().apply {
                for (c in cues) put(JSONObject().put("t", c.t).put("title", c.title))
            })

    fun list(ctx: Context): List<Recording> =
        (dir(ctx).listFiles() ?: emptyArray())
            .filter { it.isFile && Rlk.isRlk(it) }
            .map { load(it) }
            .sortedByDescending { it.startedAt }

    /** メタは平文JSONを優先し、無ければ RLK から読み出してキャッシュする。 */
    private fun load(f: File): Recording {
        var meta = runCatching { JSONObject(metaFile(f).readText()) }.getOrNull()
        val info = runCatching { Rlk.readInfo(f) }.getOrNull()
        // Only when no cached JSON exists and the header was readable is metadata decrypted from
        // the file; a failed cache write is ignored.
        if (meta == null && info != null) meta = Rlk.readMeta(f, info)?.also {
            runCatching { metaFile(f).writeText(it.toString()) }
        }
        val station = meta?.optString("station").orEmpty()
        // isNull is also true for a missing key, so either case falls back to the station, or to
        // the file name if the station is blank.
        val title = meta?.let { if (it.isNull("title")) null else it.optString("title") }
            ?: station.ifBlank { f.nameWithoutExtension }
        // A zero, negative or missing start time falls back to the file's modification time.
        val startedAt = meta?.optLong("startedAt")?.takeIf { it > 0 } ?: f.lastModified()
        val cues = meta?.optJSONArray("cues")?.let { a ->
            (0 until a.length()).map { a.getJSONObject(it) }.map { Cue(it.optLong("t"), it.optString("title")) }
        } ?: emptyList()
        val transcript = transcriptFile(f).takeIf { it.exists() }?.readText()
        // A file whose header can't be read is still listed, with only the damaged label as
        // format.
        val format = if (info != null) "RLK・" + info.codec.label else "RLK（破損）"
        return Recording(f, title, station, startedAt, f.length(), transcript, cues, format)
    }

    fun saveTranscript(f: File, text: String) = transcriptFile(f).writeText(text)

    /**
     * Deletion results are ignored, so a missing sidecar file is not an error.
     */
    fun delete(r: Recording) {
        r.file.delete()
        metaFile(r.file).delete()
        transcriptFile(r.file).delete()
    }

    /** 未完成の ".part" を掃除する。 */
    fun cleanupParts(ctx: Context) {
        (dir(ctx).listFiles() ?: emptyArray()).filter { it.name.endsWith(".part") }.forEach { it.delete() }
    }

    // ---- 旧形式の平文音声を .rlk に移行する ----
    private val LEGACY_AUDIO = setOf("mp3", "aac", "ogg", "m4a")

    /**
     * 平文の旧フォーマットを暗号化 .rlk へ変換。検証してから置換し、成功時のみ原本を削除。
     * 戻り値＝変換件数。
     */
    fun migrateLegacy(ctx: Context): Int {
        var n = 0
        for (src in (dir(ctx).listFiles() ?: emptyArray()).filter {
            it.isFile && it.extension.lowercase() in LEGACY_AUDIO
        }) {
            val dst = File(src.parentFile, src.nameWithoutExtension + ".rlk")
            val tmp = File(src.parentFile, dst.name + ".part")
            val meta = runCatching { JSONObject(metaFile(src).readText()) }.getOrNull()
                ?: metaJson("", src.nameWithoutExtension, src.lastModified(), emptyList())
            try {
                // Any throw from encryption, checking or rename lands in the catch, which removes
                // only tmp, so the original survives.
                Rlk.encryptFile(src, tmp, meta)
                Rlk.readInfo(tmp) // 検証
                // An existing .rlk of the same name is replaced.
                if (dst.exists()) dst.delete()
                if (!tmp.renameTo(dst)) throw IOException("rename failed")
                src.delete()
                n++
            } catch (_: Throwable) {
                tmp.delete()
            }
        }
        return n
    }

    // ---- 取り込み（.rlk） ----

    /** 端末の .rlk を録音フォルダへ取り込む（検証→タイムスタンプ名で保存）。@return 録音名 */
    fun import(ctx: Context, uri: Uri): String {
        val d = dir(ctx)
        val tmp = File(d, "import_${System.currentTimeMillis()}.part")
        try {
            ctx.contentResolver.openInputStream(uri)?.use { src ->
                FileOutputStream(tmp).use { src.copyTo(it, 64 * 1024) }
            } ?: throw IOException("ファイルを開けません")

            val head = ByteArray(4)
            FileInputStream(tmp).use { it.read(head) }
            // Only the first four bytes are checked here; readInfo below does the full check.
            if (!Rlk.hasMagic(head)) {
                val nm = displayName(ctx, uri).orEmpty()
                throw IOException(
                    if (nm.isNotBlank()) "「$nm」は Radio Link の録音ファイル(.rlk)ではありません"
                    else "Radio Link の録音ファイル(.rlk)ではありません"
                )
            }
            val info = Rlk.readInfo(tmp)              // ここで検証
            val meta = Rlk.readMeta(tmp, info)
            val title = meta?.let { if (it.isNull("title")) null else it.optString("title") }
                ?: displayName(ctx, uri)?.substringBeforeLast('.')
                ?: "取り込んだ録音"
            val startedAt = meta?.optLong("startedAt")?.takeIf { it > 0 } ?: System.currentTimeMillis()
            val base = baseName(startedAt, title)
            var out = File(d, "$base.rlk"); var i = 2
            while (out.exists()) {
                // A same-named file with equal length counts as already imported and nothing is
                // written. A different length tries base_2.rlk, then base_3.rlk and so on.
                if (out.length() == tmp.length()) return title   // 既に取り込み済み → 重複回避でスキップ
                out = File(d, "${base}_$i.rlk"); i++
            }
            // If rename fails, the file is copied instead; the finally block deletes tmp either
            // way.
            if (!tmp.renameTo(out)) { tmp.copyTo(out, overwrite = true) }
            // Writes the JSON cache now, so load need not decrypt it later.
            metaFile(out).writeText((meta ?: metaJson("", title, startedAt, emptyList())).toString())
            return title
        } finally {
            tmp.delete()
        }
    }

    /** 録音ファイル名（拡張子なし）：開始時刻＋ファイル名に使えない文字を "_" にした題名。 */
    fun baseName(startedAt: Long, title: String): String {
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date(startedAt))
        // Each of \ / : * ? " < > | and CR, LF, tab becomes "_", then the result is trimmed and
        // cut to 60 characters, e.g. "a/b: c" gives "a_b_ c".
        val safe = title.replace(Regex("[\\\\/:*?\"<>|\\r\\n\\t]"), "_").trim().take(60)
        return "${stamp}_$safe"
    }

    private fun displayName(ctx: Context, uri: Uri): String? {
        val n = runCatching {
            ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
        }.getOrNull()
        // If the query fails or finds no row, the URI's last path segment is used.
        return n ?: uri.lastPathSegment
    }
}
