/*
 * Tests MainViewModel's recording library and playback against files in RecordingStore's folder.
 * It covers migration of a legacy .mp3 at start, import including the duplicate and wrong-type
 * cases, deletion, and playback of an encrypted .rlk. message clears any pending message first, so
 * each wait sees only the message that act caused.
 */
package com.solvitix.radiolyrics.ui

import android.app.Application
import android.net.Uri
import androidx.media3.common.Player
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.solvitix.radiolyrics.record.RecordingStore
import com.solvitix.radiolyrics.record.Rlk
import com.solvitix.radiolyrics.record.mp3
import com.solvitix.radiolyrics.record.rlk
import com.solvitix.radiolyrics.waitUntil
import com.solvitix.radiolyrics.withViewModel
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LibraryTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val dir get() = RecordingStore.dir(app)

    /**
     * Both imports below give the same text; without consumeMessage, the second wait would pass on
     * the first message.
     */
    private fun MainViewModel.message(act: () -> Unit): String? {
        consumeMessage(); act(); waitUntil { ui.value.message != null }; return ui.value.message
    }

    @Test fun libraryMigratesImportsAndDeletes() {
        // 50 legacy frames, which the view model's start is expected to convert.
        File(dir, "old.mp3").writeBytes(mp3(50))
        withViewModel { vm ->
            // the list may show old.rlk (from the start's own refresh) just before the message comes
            waitUntil { vm.ui.value.message != null && vm.recordings.value.any { it.file.name == "old.rlk" } }
            assertEquals("これまでの録音 1 件を Radio Link 専用形式に変換しました", vm.ui.value.message)
            assertFalse(File(dir, "old.mp3").exists())
            // The converted file decrypts to exactly the original bytes.
            assertArrayEquals(mp3(50), Rlk.openAudio(File(dir, "old.rlk")).use { it.readBytes() })
            val src = Uri.fromFile(rlk(File(app.cacheDir, "x.rlk"), "Song A"))
            assertEquals("録音を取り込みました：Song A", vm.message { vm.importRecording(src) })
            // A second import of the same file reports success again.
            assertEquals("録音を取り込みました：Song A", vm.message { vm.importRecording(src) })
            // Yet the list still holds only two recordings.
            waitUntil { vm.recordings.value.size == 2 }
            assertEquals(4, dir.list()!!.size) // old.rlk, old.json (list's cache), and the import's .rlk and .json
            val bad = Uri.fromFile(File(app.cacheDir, "song.mp3").apply { writeBytes(mp3(5)) })
            // A non-.rlk file is refused by name.
            assertEquals("取り込めませんでした：「song.mp3」は Radio Link の録音ファイル(.rlk)ではありません", vm.message { vm.importRecording(bad) })
            val r = vm.recordings.value.single { it.title == "Song A" }
            assertEquals(listOf(RecordingStore.Cue(0, "Song A")), r.cues)
            // A transcript saved beside the file must be removed along with it on delete.
            RecordingStore.saveTranscript(r.file, "text")
            vm.deleteRecording(r)
            waitUntil { vm.recordings.value.size == 1 }
            // Only the migrated pair remains: the deleted recording's files, transcript included,
            // are gone.
            assertEquals(setOf("old.rlk", "old.json"), dir.list()!!.toSet())
        }
    }

    @Test fun playsARecordingDecryptedOnTheFly() {
        rlk(File(dir, "p.rlk"), "Song P", 200)
        withViewModel { vm ->
            waitUntil { vm.controller != null && vm.recordings.value.isNotEmpty() && vm.ui.value.results.isNotEmpty() }
            // a station's live title is held first; the recording's title must replace it in the headline
            vm.play(vm.ui.value.results.first { !it.hls })
            waitUntil { vm.ui.value.nowRaw != null }
            vm.playRecording(vm.recordings.value[0])
            // playRecording clears the live title at once, before playback starts.
            assertNull(vm.ui.value.nowRaw)
            val c = vm.controller!!
            // the extractor finds MP3 frames only in the decrypted audio: 200 frames of 417 bytes at 128 kbps
            waitUntil { c.playbackState == Player.STATE_READY || vm.ui.value.playerError != null }
            assertNull(vm.ui.value.playerError)
            // 200 × 417 = 83,400 bytes at 128 kbps (16,000 bytes/s) is 5.2125 s, about 5212 ms; 30
            // ms of slack.
            assertEquals(5212.0, c.duration.toDouble(), 30.0)
            assertEquals("Song P", vm.ui.value.playingFileTitle)
        }
    }
}
