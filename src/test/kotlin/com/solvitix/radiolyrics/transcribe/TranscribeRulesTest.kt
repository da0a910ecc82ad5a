/*
 * Tests TranscribeClient, WhisperModels and AppPrefs against two servers: the shared Stubs and
 * local, a JDK HttpServer whose answers depend only on the last path segment. err turns a failed
 * call into its IOException message, and tx runs one blocking transcription. DataStore is cleared
 * before and after each test, so saved settings never carry over between tests.
 */
package com.solvitix.radiolyrics.transcribe

import android.app.Application
import android.media.MediaFormat
import android.net.Uri
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.solvitix.radiolyrics.Stubs
import com.solvitix.radiolyrics.data.AppPrefs
import com.solvitix.radiolyrics.data.Settings
import com.solvitix.radiolyrics.data.dataStore
import com.solvitix.radiolyrics.record.mp3
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.BaseCursor
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/** A plain HTTP server of odd answers, by the path's last segment; slow.bin and cut.bin send ggml-headed 64 KB each 20 ms of 4 MB. */
private val local: String by lazy {
    // Port 0 lets the system pick a free port; because of `by lazy`, the server starts once per
    // JVM, on first use.
    HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // runCatching ends an exchange quietly if writing fails, as when a client drops the
        // connection mid-download.
        createContext("/") { x -> runCatching { x.use {
            // The declared length counts chars, which equals bytes for the ASCII bodies sent here.
            fun reply(code: Int, b: String) = x.sendResponseHeaders(code, b.length.toLong()).also { x.responseBody.write(b.toByteArray()) }
            // Any other name declares 4 MiB (4 shl 20 = 4,194,304) and sends 64 flushed chunks of
            // 65,536 bytes, 20 ms apart, matching that length. cut.bin sends only 16 chunks (1
            // MiB), then closes short of the declared length.
            when (val n = x.requestURI.path.substringAfterLast('/')) {
                "err" -> reply(502, "upstream down")
                "empty" -> reply(200, """{"text":" "}""")
                "bad.bin" -> reply(200, "RIFF" + " ".repeat(996))
                else -> { x.sendResponseHeaders(200, 4L shl 20); repeat(if (n == "cut.bin") 16 else 64) { x.responseBody.write("lmgg".toByteArray() + ByteArray(65532)); x.responseBody.flush(); Thread.sleep(20) } }
            }
        } } }
        // A cached pool gives each concurrent request its own thread, so a slow download does not
        // hold up other answers.
        executor = Executors.newCachedThreadPool(); start()
    }.let { "http://127.0.0.1:${it.address.port}" }
}

/** Runs block with the app's https hosts pointed at [local]. */
fun <T> viaLocal(block: () -> T): T = Stubs.at(local, block)

/**
 * Fails the test unless block throws IOException, and returns that exception's message.
 */
private fun err(block: suspend () -> Unit): String? = assertThrows(IOException::class.java) { runBlocking { block() } }.message

@RunWith(AndroidJUnit4::class)
class TranscribeRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before @After fun clear() { runBlocking { app.dataStore.edit { it.clear() } } }

    /**
     * Runs one transcription with the app context and a null last argument, blocking the test
     * thread.
     */
    private fun tx(f: File, s: Settings) = runBlocking { TranscribeClient.transcribe(app, f, s, null) }

    @Test fun clientKeyRuleErrorTextsSizeLimitAndPlaceholder() {
        val base = Stubs.start()
        val f = File(app.cacheDir, "x.mp3").apply { writeBytes(mp3(3)) }
        // Default Settings has no API key, so the call is refused with the enter-a-key message.
        assertEquals("設定タブでAPIキーを入力してください", err { tx(f, Settings()) })
        // another endpoint goes without a key: the stand-in refuses it with a JSON error
        assertEquals("API 401: You didn't provide an API key.", err { tx(f, Settings(endpoint = "$base/v1/audio/transcriptions")) }?.substringBefore(" You need"))
        // A non-JSON error body is passed through after the status code.
        assertEquals("API 502: upstream down", err { tx(f, Settings(endpoint = "$local/err")) })
        // A reply whose text is only whitespace gives the placeholder text instead of an empty
        // transcript.
        assertEquals("（音声から文字を認識できませんでした）", tx(f, Settings(endpoint = "$local/empty")))
        // the limit holds for the file sent: a big .mp3 is refused, a big ADTS .aac goes as the small .m4a it becomes
        val big = 25L * 1024 * 1024 + 1
        // 25 MiB plus one byte, 26,214,401 in all: just over the limit.
        RandomAccessFile(f, "rw").use { it.setLength(big) }
        assertEquals("ファイルが25MBを超えています。設定で「曲ごとに分割」をONにして録音してください", err { tx(f, Settings(apiKey = "sk-test")) })
        val aac = File(app.cacheDir, "y.aac").apply { RandomAccessFile(this, "rw").use { it.setLength(big) } }
        // Gives the extractor one AAC track of 1000 sample bytes for this path, so the converted
        // .m4a is small.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(aac.path), MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), ByteArray(1000))
        assertEquals("（スタンドインの文字起こし）y.m4a を受け取りました: 1000 バイト、モデル whisper-1、言語 ja", tx(aac, Settings(apiKey = "sk-test")))
        // The temporary .m4a is deleted once it has been sent.
        assertFalse(File(app.cacheDir, "y.m4a").exists())
    }

    @Test fun downloadReportsProgressAndLeavesNoPartialFile() {
        Stubs.start()
        // A catalog entry that the Stubs serve in full.
        val m = WhisperModels.catalog[1]
        val p = mutableListOf<Pair<Long, Long>>()
        runBlocking { WhisperModels.download(app, m) { a, b -> p += a to b } }
        val n = WhisperModels.file(app, m.file).length()
        // Requires more than two callbacks, with done counts strictly rising and the total always
        // equal to the final file size.
        assertTrue(p.size > 2 && p.zipWithNext().all { (a, b) -> a.first < b.first } && p.all { it.second == n })
        assertEquals(n, p.last().first)
        assertEquals("HTTP 404", err { WhisperModels.download(app, m.copy(file = "none.bin")) { _, _ -> } })
        // The cut download ends short of its declared length; the test checks only that it fails.
        assertTrue(viaLocal { err { WhisperModels.download(app, m.copy(file = "cut.bin")) { _, _ -> } } } != null)
        // Neither failed download leaves a file behind.
        assertEquals(listOf(m.file), WhisperModels.dir(app).list()!!.toList())
    }

    @Test fun importNamesTheModelSafely() {
        // The display name from the cursor is sanitised: / and : become _ and .bin is added; *
        // becomes _ and an existing .bin is not doubled.
        for ((name, saved) in listOf("a/b:c" to "a_b_c.bin", "x*y.bin" to "x_y.bin")) {
            val u = Uri.parse("content://models/$saved")
            shadowOf(app.contentResolver).setCursor(u, object : BaseCursor() {
                override fun moveToFirst() = true
                // The cursor returns the display name for any column.
                override fun getString(i: Int) = name
                override fun close() {}
            })
            // The content starts with the same four-byte head that local's model downloads send.
            shadowOf(app.contentResolver).registerInputStream(u, ByteArrayInputStream("lmgg".toByteArray()))
            assertEquals(saved, runBlocking { WhisperModels.import(app, u) })
        }
        assertEquals(setOf("a_b_c.bin", "x_y.bin"), WhisperModels.dir(app).list()!!.toSet())
    }

    @Test fun settingsDefaultsAndBlankFallbacks() = runBlocking {
        val p = AppPrefs(app)
        assertEquals(Settings(), p.settings.first())
        p.saveSettings(Settings(apiKey = " k ", endpoint = " ", model = " ", threads = -3))
        // The key is trimmed; blank endpoint and model and negative threads fall back to the
        // defaults.
        assertEquals(Settings(apiKey = "k"), p.settings.first())
    }
}
