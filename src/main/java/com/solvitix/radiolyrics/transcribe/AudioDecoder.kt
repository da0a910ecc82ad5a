/*
 * Decodes an audio file, including .rlk files opened through Rlk.MediaSource, into mono float PCM
 * at 16 kHz and hands it on in fixed-size chunks. MediaCodec output is downmixed to mono, low-pass
 * filtered, and linearly resampled to 16 kHz. The samples are collected in a FloatBuilder and
 * passed to onChunk each time chunkSeconds worth has built up. The sample rate, channel count and
 * sample encoding start from the track format and are replaced whenever the codec reports a new
 * output format. That event also discards the resampler so a fresh one is built for the new rate.
 */
package com.solvitix.radiolyrics.transcribe

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat

import com.solvitix.radiolyrics.record.Rlk

import java.io.File
import java.io.IOException
import java.nio.ByteOrder
import java.util.concurrent.CancellationException

import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.min

/**
 * 音声ファイル（.rlk を含む）をチャンク単位でデコードし、16kHz mono float PCM に降ろす。
 */
class AudioDecoder(private val chunkSeconds: Int = 300) {

    /**
     * Reads KEY_DURATION, which is in microseconds, and converts it to seconds; 180,000,000 µs
     * gives 180.0. Returns null if there is no audio track, the key is missing, or anything
     * throws.
     */
    fun durationSec(file: File): Double? {
        val ex = MediaExtractor()
        return try {
            setSource(ex, file)
            val t = audioTrack(ex) ?: return null
            val f = ex.getTrackFormat(t)
            if (f.containsKey(MediaFormat.KEY_DURATION)) f.getLong(MediaFormat.KEY_DURATION) / 1e6 else null
        } catch (_: Exception) {
            null
        } finally {
            ex.release()
        }
    }

    /**
     * [onChunk] にチャンク毎の PCM と、その開始時刻(秒)を流す。
     * [isCancelled] が true になったら中断。
     */
    @Throws(IOException::class)
    fun decode(
        file: File,
        isCancelled: () -> Boolean,
        onChunk: (pcm: FloatArray, startSec: Double) -> Unit,
    ) {
        val ex = MediaExtractor()
        var codec: MediaCodec? = null
        val inFmt: MediaFormat
        try {
            setSource(ex, file)
            val track = audioTrack(ex) ?: throw IOException("音声トラックが見つかりません")
            inFmt = ex.getTrackFormat(track)
            ex.selectTrack(track)

            codec = MediaCodec.createDecoderByType(inFmt.getString(MediaFormat.KEY_MIME)!!)
            codec.configure(inFmt, null, null, 0)
            codec.start()
        } catch (e: Exception) {
            // The main try block is not yet entered, so what was opened is released here.
            codec?.release()
            ex.release()
            throw e
        }

        // These are initial values only; the codec's output format may replace them.
        var srcRate = inFmt.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        var channels = inFmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        // Samples are read as 16-bit PCM unless the output format reports ENCODING_PCM_FLOAT.
        var isFloat = false
        var resampler: Resampler? = null

        // The default of 300 s gives 4,800,000 output frames per chunk.
        val chunkFrames = chunkSeconds * SAMPLE_RATE
        var acc = FloatBuilder(chunkFrames)
        var emittedFrames = 0L

        // Each chunk's start time comes from the frames already emitted: after one full default
        // chunk the next starts at 4,800,000 / 16000 = 300.0 s. An empty accumulator emits
        // nothing, so no zero-length chunk is sent at the end.
        fun flush() {
            if (acc.size == 0) return
            onChunk(acc.toArray(), emittedFrames.toDouble() / SAMPLE_RATE)
            emittedFrames += acc.size
            acc.clear()
        }

        val info = MediaCodec.BufferInfo()
        var inputDone = false
        // A scratch buffer that is reused across output buffers and only grows.
        var mono = FloatArray(0)

        try {
            while (true) {
                // Cancellation is checked on every pass, and the finally block still releases the
                // codec and extractor.
                if (isCancelled()) throw CancellationException()
                if (!inputDone) {
                    val idx = codec.dequeueInputBuffer(10_000)
                    if (idx >= 0) {
                        val buf = codec.getInputBuffer(idx)!!
                        val n = ex.readSampleData(buf, 0)
                        // A negative size means the input is exhausted, so one empty buffer
                        // carrying END_OF_STREAM is queued and no more input is read.
                        if (n < 0) {
                            codec.queueInputBuffer(idx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            codec.queueInputBuffer(idx, 0, n, ex.sampleTime, 0)
                            ex.advance()
                        }
                    }
                }
                // Other negative results, such as a timeout, match no branch, and the loop simply
                // polls again.
                val oi = codec.dequeueOutputBuffer(info, 10_000)
                when {
                    oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        val of = codec.outputFormat
                        srcRate = of.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        channels = of.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                        isFloat = of.containsKey(MediaFormat.KEY_PCM_ENCODING) &&
                            of.getInteger(MediaFormat.KEY_PCM_ENCODING) == AudioFormat.ENCODING_PCM_FLOAT
                        // The next output buffer builds a new Resampler for the new rate, which
                        // starts with fresh filter state and phase.
                        resampler = null
                    }
                    oi >= 0 -> {
                        val ob = codec.getOutputBuffer(oi)!!
                        ob.position(info.offset)
                        ob.limit(info.offset + info.size)
                        ob.order(ByteOrder.nativeOrder())
                        // Clamping to at least 1 channel prevents a division by zero.
                        val ch = channels.coerceAtLeast(1)
                        // For example, 4096 bytes of 16-bit stereo give 4096 / 2 / 2 = 1024
                        // frames.
                        val frames = if (isFloat) info.size / 4 / ch else info.size / 2 / ch
                        if (frames > 0) {
                            if (mono.size < frames) mono = FloatArray(frames)
                            if (isFloat) {
                                val fb = ob.asFloatBuffer()
                                for (f in 0 until frames) {
                                    var s = 0f
                                    for (c in 0 until ch) s += fb.get(f * ch + c)
                                    mono[f] = s / ch
                                }
                            } else {
                                val sb = ob.asShortBuffer()
                                for (f in 0 until frames) {
                                    var s = 0
                                    for (c in 0 until ch) s += sb[f * ch + c]
                                    // The sum is averaged and scaled to [-1, 1): a stereo pair of
                                    // 16384 and -16384 gives 0.
                                    mono[f] = s / (ch * 32768f)
                                }
                            }
                            val r = resampler ?: Resampler(srcRate, SAMPLE_RATE).also { resampler = it }
                            r.process(mono, frames) { v ->
                                acc.add(v)
                                // Flushing inside the callback makes every chunk except the last
                                // exactly chunkFrames long.
                                if (acc.size >= chunkFrames) flush()
                            }
                        }
                        codec.releaseOutputBuffer(oi, false)
                        // At end of stream, any partial chunk still held is emitted before the
                        // loop exits.
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                            flush()
                            break
                        }
                    }
                }
            }
        } finally {
            // stop is wrapped so that a failure there still lets both releases run.
            runCatching { codec.stop() }
            codec.release()
            ex.release()
        }
    }

    private fun setSource(ex: MediaExtractor, file: File) {
        if (Rlk.isRlk(file)) ex.setDataSource(Rlk.MediaSource(file))
        else ex.setDataSource(file.absolutePath)
    }

    /**
     * Returns the index of the first track whose MIME type starts with "audio/", or null if there
     * is none.
     */
    private fun audioTrack(ex: MediaExtractor): Int? {
        for (i in 0 until ex.trackCount) {
            val m = ex.getTrackFormat(i).getString(MediaFormat.KEY_MIME) ?: continue
            if (m.startsWith("audio/")) return i
        }
        return null
    }

    /** 容量可変の float ビルダ（配列再確保） */
    private class FloatBuilder(initial: Int) {
        /**
         * Capacity is capped at 60 s (960,000 floats) and grows on demand.
         */
        private var arr = FloatArray(min(initial, 60 * SAMPLE_RATE))
        var size = 0
            private set

        fun add(v: Float) {
            if (size == arr.size) arr = arr.copyOf(arr.size * 2)
            arr[size++] = v
        }

        /**
         * A copy is returned, so later clear and add calls never change an array already
         * delivered.
         */
        fun toArray(): FloatArray = arr.copyOf(size)
        fun clear() {
            // Keeps the allocated array for reuse.
            size = 0
        }
    }

    /** 線形補間リサンプラ（チャンクを跨いで位相を保持） */
    private class Resampler(inRate: Int, outRate: Int) {
        /**
         * Input samples advanced per output sample: 48000 / 16000 = 3.0, and 44100 gives 2.75625.
         */
        private val step = inRate.toDouble() / outRate
        /**
         * Read position relative to the current block; -1 refers to prev, the last sample of the
         * previous block.
         */
        private var pos = 0.0
        private var prev = 0f
        // ダウンサンプル時のアンチエイリアス用 1次 IIR ローパス（2段）
        private val lowpass = inRate > outRate
        /**
         * The cutoff is 0.45 × outRate, which is 7200 Hz for 16 kHz output. At 48 kHz input, a = 1
         * − exp(−2π·7200/48000) ≈ 0.61.
         */
        private val a = (1.0 - exp(-2.0 * PI * (outRate * 0.45) / inRate)).toFloat()
        private var y1 = 0f
        private var y2 = 0f
        private var buf = FloatArray(0)

        fun process(input: FloatArray, n: Int, out: (Float) -> Unit) {
            if (buf.size < n) buf = FloatArray(n)
            for (i in 0 until n) {
                var x = input[i]
                if (lowpass) {
                    // Two cascaded one-pole stages; y1 and y2 carry over between calls so the
                    // filter is continuous across blocks.
                    y1 += a * (x - y1)
                    y2 += a * (y1 - y2)
                    x = y2
                }
                buf[i] = x
            }
            while (true) {
                val i = Math.floor(pos).toInt()
                // Stops once the sample to the right of pos is not yet available, leaving that
                // output for the next block.
                if (i + 1 >= n) break
                val frac = (pos - i).toFloat()
                // When i is -1, interpolation spans from the previous block's last sample to this
                // block's first.
                val s0 = if (i < 0) prev else buf[i]
                val s1 = buf[i + 1]
                out(s0 + (s1 - s0) * frac)
                pos += step
            }
            // Requires n > 0; decode only calls process when frames > 0.
            prev = buf[n - 1]
            // Rebases pos onto the next block. With step 3.0 and n = 1024, the loop stops at pos
            // 1023, which becomes -1 and so uses prev next time.
            pos -= n
        }
    }

    companion object {
        /**
         * Output rate of all PCM handed to onChunk.
         */
        const val SAMPLE_RATE = 16000
    }
}
