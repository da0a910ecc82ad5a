/*
 * Runs Whisper on the device to turn an audio file into timestamped lyric lines. One native model
 * handle stays loaded across calls while the model path stays the same. transcribe holds lock for
 * the whole run: it loads or reuses the model and clears any leftover abort flag. It then feeds
 * each decoded PCM chunk to the native transcriber and turns the tab-separated output into "[m:ss]
 * text" lines, keeping at most two identical lines in a row. cancel is meant for another thread
 * and does not take lock; it sets a volatile flag and aborts the native handle under handleLock,
 * which release also holds while freeing.
 */
package com.solvitix.radiolyrics.transcribe

import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * Whisper のオンデバイス実行（非対応CPUでは利用不可）。
 *
 *  - 音声は [AudioDecoder] でチャンクごとに受け取って推論する。
 *  - 読み込んだモデルは同じパスである限り後続の呼び出しで使い回す。
 *  - 進捗通知とキャンセル、同一行の繰り返し抑制、[時刻] 整形を行う。
 */
object LocalWhisper {

    private val lock = Any()
    /** Held around nativeAbort and nativeFree, so cancel() never aborts a freed handle. */
    private val handleLock = Any()
    /**
     * Guarded by lock; null means no model is loaded, so the next transcribe call loads one.
     */
    private var loadedPath: String? = null
    @Volatile
    private var handle: Long = 0L

    /**
     * Written by cancel on another thread and read by the decoder's stop predicate, so it must be
     * volatile.
     */
    @Volatile
    private var cancelled = false

    /** 利用するスレッド数。コア数を 2〜8 に丸め、最大 4 に抑える。 */
    fun defaultThreads(): Int {
        val total = Runtime.getRuntime().availableProcessors().coerceIn(2, 8)
        return minOf(total, 4)
    }

    /**
     * Computed once; it stays empty if the native library is unavailable or the call throws.
     */
    val systemInfo: String by lazy {
        if (WhisperLib.available) runCatching { WhisperLib.nativeSystemInfo() }.getOrDefault("") else ""
    }

    /** キャンセル（別スレッドから呼ぶ。次の区切りで停止し CancellationException が上がる） */
    fun cancel() {
        cancelled = true
        // cancel() runs without the lock, which transcribe holds for the whole run; handleLock
        // keeps release() from freeing the handle between this read and the abort.
        synchronized(handleLock) {
            val h = handle
            if (h != 0L) WhisperLib.nativeAbort(h, true)
        }
    }

    /** モデル解放（設定変更・必要時） */
    fun release() {
        synchronized(lock) {
            synchronized(handleLock) {
                // Resetting handle to 0 inside handleLock means a later cancel skips the abort and
                // never touches the freed handle.
                if (handle != 0L) WhisperLib.nativeFree(handle)
                handle = 0L
            }
            loadedPath = null
        }
    }

    /**
     * 音声 → 歌詞。ブロッキングなのでバックグラウンドスレッドから呼ぶこと。
     *
     * @param language 言語コード
     * @param prompt 任意の初期プロンプト（固有名詞ヒントなど）。null で無し
     * @param onProgress (0.0〜1.0, 説明)
     */
    fun transcribe(
        audio: File,
        model: File,
        language: String,
        prompt: String?,
        threads: Int,
        onProgress: (fraction: Float?, stage: String) -> Unit
    ): String = synchronized(lock) {
        if (!WhisperLib.available) throw IOException("この端末では端末内Whisperを利用できません（非対応CPU）")
        if (!model.exists()) throw IOException("モデルがありません。設定タブでモデルをダウンロードしてください")
        cancelled = false

        if (loadedPath != model.absolutePath) {
            // release takes lock again, which is fine because JVM monitors are reentrant for the
            // same thread.
            release()
            onProgress(0f, "モデルを読み込み中…")
            val h = WhisperLib.nativeInit(model.absolutePath)
            if (h == 0L) throw IOException("モデルを読み込めませんでした（ファイル破損またはメモリ不足）")
            handle = h
            loadedPath = model.absolutePath
        }
        // An earlier cancel leaves the native abort flag set; without this reset the new run would
        // stop at once.
        WhisperLib.nativeAbort(handle, false) // 前回のキャンセル状態をクリア

        val decoder = AudioDecoder(300)
        // 総長が取れない場合はチャンク内の進捗率をそのまま使う
        val expectedTotal = decoder.durationSec(audio)?.takeIf { it > 0 }

        val sb = StringBuilder()
        var lastLine = ""
        var lineRepeat = 0
        val useThreads = if (threads > 0) threads else defaultThreads()
        onProgress(0f, "音声を解析中…")

        decoder.decode(audio, { cancelled }) { pcm, offsetSec ->
            // PCM は 16kHz
            val chunkSec = pcm.size.toDouble() / AudioDecoder.SAMPLE_RATE
            val listener = WhisperLib.ProgressListener { p ->
                val done = p * chunkSec / 100.0 + offsetSec
                val fraction = expectedTotal
                    ?.let { (done / it).toFloat().coerceIn(0f, 1f) }
                    ?: (p / 100f)
                onProgress(fraction, "文字起こし中… ${formatTime(done.toLong())}")
            }
            val line = WhisperLib.nativeTranscribe(
                handle, pcm, language, prompt, useThreads, listener
            ) ?: throw if (cancelled) CancellationException() else IOException("文字起こしに失敗しました")
            line.lineSequence().filter { it.isNotBlank() }.forEach { l ->
                // tab区切りで 3 列以上の行のみが歌詞行。それ以外は読み捨てる
                val parts = l.split('\t', limit = 3)
                if (parts.size < 3) return@forEach
                // The first column is divided by 1000 and shifted by the chunk offset. For
                // example, "12500" at offset 60 gives 72, which prints as "1:12".
                val t0 = (parts[0].toLongOrNull() ?: 0L) / 1000 + offsetSec.toLong()
                val text = parts[2].trim()
                if (text.isNotEmpty()) {
                    if (text == lastLine) {
                        // The first repeat raises lineRepeat to 1 and is kept; the second repeat
                        // raises it to 2 and is dropped, as is every later copy.
                        if (++lineRepeat < 2) sb.append('[').append(formatTime(t0)).append("] ").append(text).append('\n')
                    } else {
                        lastLine = text; lineRepeat = 0
                        sb.append('[').append(formatTime(t0)).append("] ").append(text).append('\n')
                    }
                }
            }
        }

        // The decoder may stop early on the flag without throwing, so cancellation is checked
        // here.
        if (cancelled) throw CancellationException()
        onProgress(1f, "完了")
        sb.toString().trim().ifEmpty { "（歌声を認識できませんでした）" }
    }

    private fun formatTime(sec: Long): String =
        String.format(Locale.US, "%d:%02d", sec / 60, sec % 60)
}
