/*
 * Drives RecordingService under Robolectric against the Stubs stream and checks what reaches disk
 * through RecordingStore and Rlk. start builds the service from the same intent that
 * RecordingService.start queues. titles polls RecordingService.state until enough song changes and
 * audio have passed. audio joins the decrypted audio of the listed recordings so it can be
 * compared with the byte count in that state. The import test builds its inputs with rlk, which
 * wraps mp3 frames in an Rlk file whose meta holds one cue.
 */
package com.solvitix.radiolyrics.record

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.solvitix.radiolyrics.Stubs
import com.solvitix.radiolyrics.waitUntil
import java.io.File
import java.io.IOException
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** MP3 frames (128 kbps, 44.1 kHz, no padding: 417 bytes each) with empty main data. */
fun mp3(frames: Int) = ByteArray(frames * 417).also { for (i in it.indices step 417) byteArrayOf(-1, -5, -112, -60).copyInto(it, i) }
/**
 * Fixed start time written into rlk's meta; the import test rebuilds the expected file name from
 * it with baseName.
 */
const val T0 = 1_700_000_000_000
/**
 * Returns f after writing `frames` MP3 frames with one cue at 0 naming title, station "FM",
 * started at T0. Two calls with the same title but different frame counts give files that share a
 * name but differ in audio.
 */
fun rlk(f: File, title: String, frames: Int = 10) = f.also {
    Rlk.Writer(it, Rlk.Codec.MP3).apply { write(mp3(frames)); finish(RecordingStore.metaJson("FM", title, T0, listOf(RecordingStore.Cue(0, title)))) }
}

@RunWith(AndroidJUnit4::class)
class RecordingTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val dir get() = RecordingStore.dir(app)
    private val st = "J-POP Hits Tokyo"

    /** Starts RecordingService with the intent RecordingService.start sends (as toggleRecord does). */
    private fun start(url: String, split: Boolean) = Robolectric.buildService(RecordingService::class.java,
        RecordingService.start(app, url, st, split).let { shadowOf(app).nextStartedService }).create().startCommand(0, 1)

    /** Waits for n titles, and for audio after the last, while RecState shows them. */
    private fun titles(n: Int): List<String> {
        // b holds the state's byte count at the moment the latest new title was seen.
        val seen = mutableListOf<String>(); var b = 0L
        waitUntil(20_000) {
            val s = RecordingService.state.value
            // Checked on every poll, so a recording that stops or fails mid-wait fails the test at
            // once instead of timing out.
            assertTrue(s.active && s.station == st && s.startedAt > 0)
            // A title is added only when it differs from the last one, so repeated polls during
            // one song count it once.
            s.title?.let { if (it != seen.lastOrNull()) { seen += it; b = s.bytes } }
            // Done once n titles are seen and the byte count has grown past b, meaning some audio
            // came after the last title.
            seen.size >= n && s.bytes > b
        }
        return seen
    }

    /**
     * Joins each recording's decrypted audio in list order; an empty list gives an empty array.
     */
    private fun audio(rs: List<RecordingStore.Recording>) = rs.fold(ByteArray(0)) { a, r -> a + Rlk.openAudio(r.file).use { it.readBytes() } }

    @Test fun recordsOneFilePerSongAndStopsFromTheNotification() {
        val url = Stubs.start() + "/stream/jpop-tokyo"
        // A leftover partial file from an earlier run, which starting the service must clear.
        File(dir, "rec_1.part").writeText("x")
        val sc = start(url, true)
        // startCommand returns synchronously, so the leftover .part is already gone before any
        // audio arrives.
        assertFalse(File(dir, "rec_1.part").exists())
        val seen = titles(3)
        val action = shadowOf(sc.get()).lastForegroundNotification.actions[0]
        assertEquals("録音停止", action.title)
        // Delivers the stop action's saved intent to the same service as a second command, as
        // tapping the notification would.
        sc.withIntent(shadowOf(action.actionIntent).savedIntent).startCommand(0, 2)
        waitUntil { shadowOf(sc.get()).isStoppedBySelf }
        val s = RecordingService.state.value
        assertFalse(s.active); assertNull(s.error)
        // Sorted by start time so the order matches the titles in the order they were seen.
        val rs = RecordingStore.list(app).sortedBy { it.startedAt }
        assertEquals(seen, rs.map { it.title })
        for (r in rs) {
            assertEquals(listOf(r.title), r.cues.map { it.title })
            assertEquals(st, r.station); assertEquals("RLK・MP3", r.format)
            assertEquals(RecordingStore.baseName(r.startedAt, r.title) + ".rlk", r.file.name)
        }
        assertTrue(dir.list()!!.none { it.endsWith(".part") })
        // every byte counted reached a file, as one unbroken chain of MP3 frames: no metadata block in between
        val a = audio(rs)
        // Every byte counted in the state must have reached some file.
        assertEquals(s.bytes, a.size.toLong())
        // ISO-8859-1 maps each byte to one char, so this is a byte-exact search for the metadata
        // text.
        assertFalse(String(a, Charsets.ISO_8859_1).contains("StreamTitle"))
        var p = 0
        // Walks the audio frame by frame: each frame must start with the MP3 sync bits. The next
        // frame lies 417 bytes on, plus one when the padding bit in the third header byte is set.
        while (p + 4 <= a.size) { assertTrue("sync at $p", a[p] == (-1).toByte() && a[p + 1].toInt() and 0xE0 == 0xE0); p += 417 + (a[p + 2].toInt() shr 1 and 1) }
        sc.destroy()
    }

    @Test fun splitOffKeepsAllCuesInOneFileStopFromAppAndFailure() {
        val base = Stubs.start()
        // With split off, every title should land in one file.
        val sc = start("$base/stream/jpop-tokyo", false)
        val seen = titles(2)
        RecordingService.stop(app)
        // stop only queues an intent; here it is handed to the same service as command 2.
        sc.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        waitUntil { shadowOf(sc.get()).isStoppedBySelf }
        val r = RecordingStore.list(app).single()
        assertEquals(seen[0], r.title)
        assertEquals(seen, r.cues.map { it.title })
        // The first cue sits at the very start, and the second comes strictly later but no later
        // than 9.
        assertTrue(r.cues[0].t <= 1 && r.cues[1].t in 1..9)
        sc.destroy()
        // A path the stub does not serve.
        val bad = start("$base/stream/none", true)
        waitUntil { shadowOf(bad.get()).isStoppedBySelf }
        assertEquals("録音エラー: HTTP 404", RecordingService.state.value.error)
        assertFalse(RecordingService.state.value.active)
        bad.destroy()
    }

    @Test fun importChecksAndClashesMigrationKeepsOriginal() {
        val a = rlk(File(app.cacheDir, "a.rlk"), "A/B")
        val b = rlk(File(app.cacheDir, "b.rlk"), "A/B", 20)
        // Import returns the recording's title.
        assertEquals("A/B", RecordingStore.import(app, Uri.fromFile(a)))
        // b has the same title and start as a, so its name clashes; importing it a second time
        // must add nothing more.
        RecordingStore.import(app, Uri.fromFile(b)); RecordingStore.import(app, Uri.fromFile(b))
        val n = RecordingStore.baseName(T0, "A/B")
        // The slash in the title becomes an underscore in the name.
        assertTrue(n.endsWith("_A_B"))
        // a takes the plain name and b the _2 suffix; the repeated import of b leaves no third
        // pair.
        val names = setOf("$n.rlk", "$n.json", "${n}_2.rlk", "${n}_2.json")
        assertEquals(names, dir.list()!!.toSet())
        // a .rlk whose wrapped key fails its check is refused, leaving nothing behind
        val bytes = a.readBytes().also { it[30] = (it[30] + 1).toByte() }
        val c = File(app.cacheDir, "c.rlk").apply { writeBytes(bytes) }
        val e = assertThrows(IOException::class.java) { RecordingStore.import(app, Uri.fromFile(c)) }
        assertEquals("録音ファイルが壊れているか、正規の Radio Link ファイルではありません", e.message)
        assertEquals(names, dir.list()!!.toSet())
        // migration: a legacy file whose .rlk name is taken by a non-empty folder stays as it was
        File(dir, "keep.rlk/x").apply { parentFile!!.mkdirs(); writeText("x") }
        File(dir, "keep.mp3").writeBytes(mp3(3))
        // No file is converted.
        assertEquals(0, RecordingStore.migrateLegacy(app))
        assertArrayEquals(mp3(3), File(dir, "keep.mp3").readBytes())
        assertEquals(names + setOf("keep.rlk", "keep.mp3"), dir.list()!!.toSet())
    }
}
