package com.solvitix.radiolyrics.record

import com.solvitix.radiolyrics.data.Http
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.Request

/**
 * 放送ストリームを .rlk に録音する。ICY メタデータは音声から取り除き、曲名は頭出し（cue）にする。
 * split のときは曲名が変わるたびにファイルを閉じて次を開く。run() は停止・終了まで戻らない。
 */
class StreamRecorder(
    private val dir: File,
    private val url: String,
    private val name: String,
    private val split: Boolean,
    private val onTitle: (String) -> Unit,
    private val onBytes: (Long) -> Unit,
    private val onFile: (File) -> Unit,
) {
    /** stop() で止めたとき true。 */
    @Volatile var stopped = false
        private set
    @Volatile private var call: Call? = null

    private lateinit var codec: Rlk.Codec
    private var writer: Rlk.Writer? = null
    private lateinit var part: File
    private var fileStart = 0L
    private var fileBytes = 0L
    private var total = 0L
    private var cues = mutableListOf<RecordingStore.Cue>()
    private var title: String? = null

    /** 録音を止める。読み込み中の接続を切るので run() はすぐ戻る。 */
    fun stop() {
        stopped = true
        call?.cancel()
    }

    fun run() {
        val c = Http.streamClient.newCall(Request.Builder().url(url).header("Icy-MetaData", "1").build())
        call = c
        if (stopped) return
        c.execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            // No icy-metaint (or 0) means the stream carries no metadata blocks.
            val metaint = resp.header("icy-metaint")?.trim()?.toIntOrNull() ?: 0
            val type = resp.header("Content-Type").orEmpty().lowercase()
            codec = when {
                "aac" in type -> Rlk.Codec.AAC // audio/aac, audio/aacp, audio/x-aac
                "ogg" in type -> Rlk.Codec.OGG
                else -> Rlk.Codec.MP3
            }
            val input = DataInputStream(resp.body!!.byteStream())
            val buf = ByteArray(16 * 1024)
            var left = metaint // audio bytes before the next metadata block
            open()
            try {
                while (!stopped) {
                    val n = input.read(buf, 0, if (metaint > 0) minOf(buf.size, left) else buf.size)
                    if (n < 0) break
                    write(buf, n)
                    if (metaint <= 0) continue
                    left -= n
                    if (left > 0) continue
                    left = metaint
                    // One length byte times 16, then the block, e.g. "StreamTitle='A - B';" padded with NULs.
                    val len = input.read()
                    if (len < 0) break
                    val block = ByteArray(len * 16).also { input.readFully(it) }
                    TITLE.find(String(block, Charsets.UTF_8))?.let { newTitle(it.groupValues[1].trim()) }
                }
            } catch (e: IOException) {
                // Cancelling the call for stop() fails the read; that is a normal end.
                if (!stopped) throw e
            } finally {
                close()
            }
        }
    }

    private fun write(b: ByteArray, n: Int) {
        if (n <= 0) return
        writer!!.write(b, 0, n)
        fileBytes += n
        total += n
        onBytes(total)
    }

    private fun newTitle(t: String) {
        if (t.isBlank() || t == title) return
        title = t
        onTitle(t)
        // The first title of a file names the song already playing, so it opens no new file.
        if (split && cues.isNotEmpty()) { close(); open() }
        cues += RecordingStore.Cue((System.currentTimeMillis() - fileStart) / 1000, t)
    }

    private fun open() {
        fileStart = System.currentTimeMillis()
        fileBytes = 0
        cues = mutableListOf()
        part = File(dir, "rec_$fileStart.part")
        writer = Rlk.Writer(part, codec)
    }

    /** 今のファイルを確定する：メタを書き、時刻＋曲名の .rlk 名にする。音声が無ければ消す。 */
    private fun close() {
        val w = writer ?: return
        writer = null
        if (fileBytes == 0L) { w.finish(null); part.delete(); return }
        // The file is titled by its first song; a file with no title yet shows the station.
        val t = cues.firstOrNull()?.title
        w.finish(RecordingStore.metaJson(name, t, fileStart, cues))
        val base = RecordingStore.baseName(fileStart, t ?: name)
        var out = File(dir, "$base.rlk"); var i = 2
        while (out.exists()) out = File(dir, "${base}_${i++}.rlk")
        if (!part.renameTo(out)) throw IOException("rename failed")
        onFile(out)
    }

    private companion object {
        val TITLE = Regex("StreamTitle='(.*?)';")
    }
}
