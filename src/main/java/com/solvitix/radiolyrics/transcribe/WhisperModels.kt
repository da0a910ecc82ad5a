/*
 * Manages whisper.cpp model files in one app-private models directory, found through dir() and
 * file(). download() streams a catalog entry over HTTP and import() copies a user-picked document.
 * Both write to a sibling ".part" file, check its four-byte header with isValid(), then rename it
 * over the target, so a finished name only appears after a successful check. installed() lists
 * what is there and maps names back to catalog labels; cleanupParts() removes ".part" leftovers
 * from interrupted runs.
 */
package com.solvitix.radiolyrics.transcribe

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.solvitix.radiolyrics.data.Http
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Whisper (whisper.cpp / ggml) モデルの管理。
 *
 * 保存先は `getExternalFilesDir(null)/models`（取得できなければ `filesDir/models`）。
 * カタログからのダウンロードと、端末のファイルからの持ち込みに対応する。
 */
object WhisperModels {

    /**
     * sizeMb also serves as the progress total in download() when the server sends no content
     * length.
     */
    data class Model(val file: String, val label: String, val sizeMb: Int, val note: String)

    // ダウンロード可能な ggml 量子化モデル
    val catalog: List<Model> = listOf(
        Model("ggml-tiny-q5_1.bin", "Tiny", 31, "最速・精度は低め。動作確認向け"),
        Model("ggml-base-q5_1.bin", "Base", 57, "速い。古い端末向け"),
        Model("ggml-small-q5_1.bin", "Small", 181, "おすすめ。速度と精度のバランス"),
        Model("ggml-medium-q5_0.bin", "Medium", 514, "高精度。メモリ4GB以上推奨・時間がかかる"),
        Model("ggml-large-v3-turbo-q5_0.bin", "Large v3 Turbo", 547, "最高精度。メモリ6GB以上の高性能端末向け"),
    )

    /**
     * Names the catalog's Small entry.
     */
    const val DEFAULT = "ggml-small-q5_1.bin"
    private const val BASE_URL = "https://huggingface.co/ggerganov/whisper.cpp/resolve/main/"

    // ggml マジック番号（リトルエンディアンで先頭4バイトに現れる）
    private const val GGML_MAGIC = 0x6767_6d6c // "ggml"

    // 大容量DLは読み取りのタイムアウトを延ばす
    private val downloadClient: OkHttpClient =
        Http.client.newBuilder().readTimeout(60, TimeUnit.SECONDS).build()

    /**
     * Calls mkdirs on every lookup, so callers never need to create the folder first; the result
     * is ignored.
     */
    fun dir(ctx: Context): File =
        File(ctx.getExternalFilesDir(null) ?: ctx.filesDir, "models").also { it.mkdirs() }

    fun file(ctx: Context, name: String): File = File(dir(ctx), name)

    /**
     * label is the catalog label, or the file name itself for files not in the catalog.
     */
    data class Installed(val name: String, val size: Long, val label: String)

    /** 端末に配置済みの ggml モデル一覧（サイズ順：小→大） */
    fun installed(ctx: Context): List<Installed> =
        (dir(ctx).listFiles() ?: emptyArray<File>())
            .filter { it.isFile && it.name.endsWith(".bin") }
            .sortedBy { it.length() }
            .map { f -> Installed(f.name, f.length(), catalog.find { m -> m.file == f.name }?.label ?: f.name) }

    /** 先頭マジックで ggml 系かを確認（破損/別形式の早期検出） */
    fun isValid(f: File): Boolean = try {
        FileInputStream(f).use { s ->
            val b = ByteArray(4)
            if (s.read(b) != 4) false
            else {
                // Assembles the bytes little-endian: b[0] lands in the lowest 8 bits. Masking with
                // 0xff stops negative bytes from sign-extending over the higher bits.
                val m = (b[0].toInt() and 0xff) or ((b[1].toInt() and 0xff) shl 8) or
                    ((b[2].toInt() and 0xff) shl 16) or ((b[3].toInt() and 0xff) shl 24)
                m == GGML_MAGIC
            }
        }
    } catch (e: Exception) {
        // Any open or read error, such as a missing file, counts as invalid rather than
        // propagating.
        false
    }

    /**
     * カタログのモデルをダウンロード。一時ファイル(.bin.part)に書いて成功時のみ本体へ改名する。
     * onProgress(done, total) はバイト数。total はサイズ不明時 sizeMb からの概算。IO スレッドから呼ばれる。
     */
    suspend fun download(
        ctx: Context,
        m: Model,
        onProgress: (done: Long, total: Long) -> Unit,
    ): Unit = withContext(Dispatchers.IO) {
        val dst = file(ctx, m.file)
        val tmp = File(dst.parentFile, dst.name + ".part")
        try {
            val req = Request.Builder().url(BASE_URL + m.file).build()
            downloadClient.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
                val body = resp.body ?: throw IOException("空のレスポンス")
                // Falls back to a size derived from the catalog entry, e.g. sizeMb 181 gives 181 ×
                // 1024 × 1024 = 189,792,256 bytes.
                val total = body.contentLength().let { if (it > 0) it else m.sizeMb * 1024L * 1024L }
                body.byteStream().use { input ->
                    tmp.outputStream().buffered(256 * 1024).use { out ->
                        val buf = ByteArray(256 * 1024)
                        var done = 0L
                        var lastReport = 0L
                        while (true) {
                            // Throws CancellationException between chunks when the coroutine is
                            // cancelled; the finally block then removes the partial file.
                            coroutineContext.ensureActive()
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            done += n
                            // Reports only after more than 512 KiB has arrived since the last
                            // report, so callbacks stay infrequent.
                            if (done - lastReport > 512 * 1024) {
                                lastReport = done
                                onProgress(done, total)
                            }
                        }
                        // The final call reports the exact byte count, even if it is below the
                        // throttle step.
                        onProgress(done, total)
                    }
                }
            }
            if (!isValid(tmp)) throw IOException("モデルファイルの形式が正しくありません")
            // Removes any older copy of the same name before the rename.
            dst.delete()
            if (!tmp.renameTo(dst)) throw IOException("保存に失敗しました")
        } finally {
            // After a successful rename the temp file no longer exists, so this only cleans up
            // failure or cancellation paths.
            tmp.delete()
        }
    }

    /** 端末のファイルから持ち込み（SAF）。ファイル名はソースの表示名を安全文字に整形。返り値=保存ファイル名 */
    suspend fun import(ctx: Context, uri: Uri): String = withContext(Dispatchers.IO) {
        // A null cursor, an empty result, or a null display name all fall back to the default
        // name.
        val rawName = ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
            ?: "imported-model.bin"
        // Characters not allowed in file names become "_" and ".bin" is appended if missing. For
        // example, "a:b.gguf" becomes "a_b.gguf.bin".
        val safe = rawName.replace(Regex("[\\\\/:*?\"<>|]"), "_").let { if (it.endsWith(".bin")) it else "$it.bin" }
        val dst = file(ctx, safe)
        val tmp = File(dst.parentFile, safe + ".part")
        try {
            ctx.contentResolver.openInputStream(uri)?.use { input ->
                tmp.outputStream().use { out -> input.copyTo(out, 256 * 1024) }
            } ?: throw IOException("ファイルを開けません")
            if (!isValid(tmp)) throw IOException("whisper.cpp 用のモデル(ggml形式 .bin)ではありません")
            dst.delete()
            if (!tmp.renameTo(dst)) throw IOException("保存に失敗しました")
        } finally {
            tmp.delete()
        }
        // Returns the sanitized name, which is the key that file() and delete() expect.
        safe
    }

    /**
     * Returns nothing, so a missing file and a failed delete look the same to the caller.
     */
    fun delete(ctx: Context, name: String) {
        file(ctx, name).delete()
    }

    /** 落とし損ねの .part を掃除 */
    fun cleanupParts(ctx: Context) {
        (dir(ctx).listFiles() ?: emptyArray<File>()).filter { it.name.endsWith(".part") }.forEach { it.delete() }
    }
}
