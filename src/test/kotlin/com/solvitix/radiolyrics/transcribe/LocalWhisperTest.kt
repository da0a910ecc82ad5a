package com.solvitix.radiolyrics.transcribe

import android.media.MediaFormat
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.solvitix.radiolyrics.Stubs
import com.solvitix.radiolyrics.record.Rlk
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

private val model by lazy {
    File.createTempFile("ggml-tiny", ".bin").also {
        it.deleteOnExit()
        check(ProcessBuilder("python3", "native/make_model.py", it.path).directory(Stubs.root).inheritIO().start().waitFor() == 0)
    }
}

/** A tiny random-weight ggml Whisper model, made once per JVM by native/make_model.py into a temp file. */
fun whisperModel(): File = model

/** Makes MediaExtractor find this 16 kHz mono 16-bit PCM in any MediaDataSource (e.g. an .rlk), decoded by a pass-through codec. */
fun mediaPcm(pcm: ShortArray) {
    val b = ByteBuffer.allocate(pcm.size * 2).order(ByteOrder.nativeOrder()).apply { asShortBuffer().put(pcm) }
    val f = MediaFormat.createAudioFormat("audio/raw", 16000, 1).apply { setLong(MediaFormat.KEY_DURATION, pcm.size * 62_500L / 1000) }
    ShadowMediaExtractor.reset()
    ShadowMediaExtractor.addTrack(DataSource.toDataSource("MediaDataSource"), f, b.array())
    ShadowMediaCodec.addDecoder("audio/raw", ShadowMediaCodec.CodecConfig(8192, 8192) { i, o -> o.put(i) })
}

@RunWith(AndroidJUnit4::class)
class LocalWhisperTest {
    private fun transcribe(pcm: ShortArray): String {
        mediaPcm(pcm)
        val f = File.createTempFile("rec", ".rlk").also { it.deleteOnExit(); Rlk.Writer(it, Rlk.Codec.MP3).finish(null) }
        return LocalWhisper.transcribe(f, whisperModel(), "ja", null, 0) { _, _ -> }
    }

    /** 30 s windows of tone X (200 Hz) or Y (300 Hz); LocalWhisper's chunks are 300 s, so windows 10 and 11 are a second chunk. */
    @Test fun linesTimedByWindowAndChunkWithRepeatsLimited() {
        val w = "XXXYXXXYXXXY"
        val out = transcribe(ShortArray(w.length * 480_000 + 160) { i -> (8000 * sin(2 * PI * (if (w[minOf(i / 480_000, 11)] == 'X') 200 else 300) * i / 16000)).toInt().toShort() })
        val lines = out.lines().map { it.substringBefore(' ') to it.substringAfter(' ') }
        val (x, y) = lines[0].second to lines[2].second
        assertNotEquals(x, y)
        // third X in a row dropped, also across the chunk boundary at 5:00
        val times = "0:00 0:30 1:30 2:00 2:30 3:30 4:00 4:30 5:30".split(' ')
        assertEquals(times.zip("XXYXXYXXY".toList()) { t, c -> "[$t] " + if (c == 'X') x else y }.joinToString("\n"), out)
    }

    @Test fun noSegmentsGiveTheNoSpeechText() {
        assertEquals("（歌声を認識できませんでした）", transcribe(ShortArray(800)))
    }
}
