/*
 * Drives the transcription flow end to end under Robolectric: each test builds a MainViewModel,
 * makes recordings or model files, and checks the messages, progress and files that result. Work
 * the view model starts is only queued as started-service intents until deliver() hands them to
 * one TranscribeService instance. A test can therefore assert on the queued state first and then
 * let the service run. withVm records the service's event and progress streams into shared lists,
 * which the assertions read afterwards.
 */
package com.solvitix.radiolyrics.ui

import android.app.Application
import android.net.Uri
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.solvitix.radiolyrics.data.AppPrefs
import com.solvitix.radiolyrics.data.Settings
import com.solvitix.radiolyrics.data.dataStore
import com.solvitix.radiolyrics.record.RecordingStore
import com.solvitix.radiolyrics.record.rlk
import com.solvitix.radiolyrics.transcribe.TProgress
import com.solvitix.radiolyrics.transcribe.TranscribeService
import com.solvitix.radiolyrics.transcribe.WhisperModels
import com.solvitix.radiolyrics.transcribe.mediaPcm
import com.solvitix.radiolyrics.transcribe.viaLocal
import com.solvitix.radiolyrics.transcribe.whisperModel
import com.solvitix.radiolyrics.waitUntil
import com.solvitix.radiolyrics.withViewModel
import java.io.File
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(AndroidJUnit4::class)
class TranscribeJobsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private var sc: ServiceController<TranscribeService>? = null
    private var sid = 0
    /**
     * Synchronized because collectors append from whichever thread the service emits on, while the
     * test thread reads.
     */
    private val ev = Collections.synchronizedList(mutableListOf<String>())
    private val seen = Collections.synchronizedList(mutableListOf<TProgress>())
    /**
     * Unconfined runs each collector up to its first suspension inside launch, so both are
     * subscribed before the test body starts.
     */
    private val scope = CoroutineScope(Dispatchers.Unconfined)

    /**
     * Clearing before and after each test keeps saved settings such as the API key or selected
     * model from leaking between tests.
     */
    @Before @After fun clear() { runBlocking { app.dataStore.edit { it.clear() } } }

    private fun withVm(block: (MainViewModel) -> Unit) {
        val jobs = listOf(scope.launch { TranscribeService.events.collect { ev += it } }, scope.launch { TranscribeService.progress.collect { seen += it.values } })
        // The finally block destroys the service and stops the collectors even when an assertion
        // fails.
        try { withViewModel(block) } finally { sc?.destroy(); jobs.forEach { it.cancel() } }
    }

    /** Hands the intents the app started to one TranscribeService, as the system would. */
    private fun deliver() {
        // Drains every queued start, not just one, since several transcribe or cancel calls can be
        // pending.
        while (true) {
            val i = shadowOf(app).nextStartedService ?: break
            // The first intent creates the service; later ones reuse that same instance, each with
            // a new, increasing start id.
            sc = (sc?.withIntent(i) ?: Robolectric.buildService(TranscribeService::class.java, i).create()).apply { startCommand(0, ++sid) }
        }
    }

    private fun MainViewModel.says(msg: String, act: () -> Unit) {
        consumeMessage(); act()
        // The interim "importing model" message is skipped, so the wait ends only on the action's
        // final outcome.
        waitUntil { ui.value.message.let { it != null && it != "モデルを取り込み中…" } }
        assertEquals(msg, ui.value.message)
    }

    private fun recs(vm: MainViewModel, vararg t: String): List<RecordingStore.Recording> {
        t.forEach { rlk(File(RecordingStore.dir(app), "$it.rlk"), it) }
        // Returns recordings in argument order, matched by title, whatever order the list refresh
        // yields.
        vm.refreshRecordings(); waitUntil { vm.recordings.value.size == t.size }
        return t.map { n -> vm.recordings.value.single { it.title == n } }
    }

    @Test fun apiEngineQueuesInOrderCancelsFailsAndNeedsAKey() = withVm { vm ->
        val (a, b, c) = recs(vm, "A", "B", "C")
        vm.setEngine(Settings.ENGINE_API); waitUntil { !vm.settings.value.isLocal }
        vm.says("設定タブでAPIキーを入力してください") { vm.transcribe(a) }
        vm.saveSettings(vm.settings.value.copy(apiKey = "sk-test")); waitUntil { vm.settings.value.apiKey == "sk-test" }
        listOf(a, b, c).forEach { vm.transcribe(it) }
        // Nothing has been delivered yet, so all three jobs sit queued with default progress.
        assertEquals(List(3) { TProgress() }, vm.transcribeProgress.value.values.toList())
        // Cancelling B before delivery means the cancel event comes first, then A and C finish; B
        // never runs.
        vm.cancelTranscribe(b); deliver()
        waitUntil { vm.transcribeProgress.value.isEmpty() }
        assertEquals(listOf("文字起こしを中止しました", "文字起こしが完了しました：A", "文字起こしが完了しました：C"), ev)
        // The service must stop itself once its queue is empty.
        assertTrue(shadowOf(sc!!.get()).isStoppedBySelf)
        waitUntil { vm.recordings.value.count { it.transcript != null } == 2 }
        assertEquals("（スタンドインの文字起こし）A.mp3 を受け取りました: 4170 バイト、モデル whisper-1、言語 ja、ヒント「A」",
            vm.recordings.value.single { it.title == "A" }.transcript)
        vm.saveSettings(vm.settings.value.copy(apiKey = "sk-wrong-key")); waitUntil { vm.settings.value.apiKey == "sk-wrong-key" }
        vm.transcribe(b); deliver(); waitUntil { ev.size == 4 }
        // Only the text before " You can" is compared; the key appears masked in it.
        assertEquals("文字起こしに失敗しました：API 401: Incorrect API key provided: sk-*****-key.", ev[3].substringBefore(" You can"))
    }

    @Test fun onDeviceModelDownloadedAndSelectedTranscribesWithProgressAndCancels() = withVm { vm ->
        val (s, t) = recs(vm, "S", "T")
        vm.says("設定タブで端末内Whisperのモデルをダウンロードしてください") { vm.transcribe(s) }
        val m = WhisperModels.catalog[0]
        // Progress for the file reads 0 as soon as the download starts, before the success
        // message.
        vm.says("モデル「Tiny」を保存しました。以後は通信なしで文字起こしできます") { vm.downloadModel(m); assertEquals(0f, vm.downloads.value[m.file]) }
        waitUntil { vm.settings.value.localModel == m.file && vm.installedModels.value.map { it.name } == listOf(m.file) }
        // The download entry is removed once finished.
        assertTrue(vm.downloads.value.isEmpty())
        mediaPcm(ShortArray(35 * 16000))
        vm.transcribe(s); deliver()
        // On-device runs get a 60-second wait instead of the default.
        waitUntil(60_000) { vm.transcribeProgress.value.isEmpty() }
        assertEquals("文字起こしが完了しました：S", ev.last())
        val st = seen.map { it.stage }.distinct()
        // distinct keeps first-seen order, so this checks the stage sequence once the timestamped
        // stages are removed.
        assertEquals(listOf("待機中…", "準備中…", "モデルを読み込み中…", "音声を解析中…", "完了"), st.filterNot { it.startsWith("文字起こし中… ") })
        assertTrue(st.toString(), st.any { it.startsWith("文字起こし中… 0:") } && seen.last().fraction == 1f)
        waitUntil { vm.recordings.value.any { it.transcript != null } }
        val text = vm.recordings.value.single { it.title == "S" }.transcript!!
        // The transcript must have exactly two timestamped lines, at 0:00 and 0:30.
        assertTrue(text, Regex("\\[0:00] \\S.*\n\\[0:30] \\S.*").matches(text))
        mediaPcm(ShortArray(300 * 16000))
        vm.transcribe(t); deliver()
        // Waits for the transcribing stage so the cancel lands mid-run rather than in the queue.
        waitUntil(60_000) { vm.transcribeProgress.value[t.file.path]?.stage?.startsWith("文字起こし中") == true }
        vm.cancelTranscribe(t); deliver()
        waitUntil { vm.transcribeProgress.value.isEmpty() }
        assertEquals("文字起こしを中止しました", ev.last())
        // A cancelled run leaves no transcript file.
        assertFalse(RecordingStore.transcriptFile(t.file).exists())
    }

    @Test fun modelsImportSelectDeleteRefuseNonGgmlCancelDownloadAndSettingsComeBack() = withVm { vm ->
        val f = whisperModel().copyTo(File(app.cacheDir, "m.bin"), overwrite = true)
        val md = WhisperModels.dir(app)
        // The import is stored as imported-model.bin, not under the source name m.bin.
        vm.says("モデルを取り込みました：imported-model.bin") { vm.importModel(Uri.fromFile(f)) }
        waitUntil { vm.settings.value.localModel == "imported-model.bin" && vm.installedModels.value.size == 1 }
        vm.says("モデルを削除しました") { vm.deleteModel("imported-model.bin") }
        waitUntil { vm.installedModels.value.isEmpty() }
        // Overwrites the file with a RIFF header so the next import is refused.
        f.writeText("RIFF....")
        vm.says("取り込み失敗: whisper.cpp 用のモデル(ggml形式 .bin)ではありません") { vm.importModel(Uri.fromFile(f)) }
        viaLocal {
            vm.says("ダウンロード失敗: モデルファイルの形式が正しくありません") { vm.downloadModel(WhisperModels.Model("bad.bin", "", 1, "")) }
            vm.says("ダウンロードを中止しました") {
                vm.downloadModel(WhisperModels.Model("slow.bin", "", 1, ""))
                waitUntil { (vm.downloads.value["slow.bin"] ?: 0f) > 0f }
                // While in flight, the download writes to a .part file.
                assertTrue(File(md, "slow.bin.part").exists())
                vm.cancelDownload("slow.bin")
            }
        }
        // Deleted, refused, malformed and cancelled models all leave the model folder empty, .part
        // files included.
        assertEquals(emptyList<String>(), md.list()!!.toList())
        assertTrue(vm.downloads.value.isEmpty())
        vm.says("設定を保存しました") { vm.saveSettings(Settings(apiKey = " sk-1 ", language = " ", engine = "api", splitBySong = false, threads = 99)) }
        // Read back from storage: " sk-1 " is trimmed to "sk-1", a blank language becomes "", and
        // threads 99 is capped at 16.
        assertEquals(Settings(apiKey = "sk-1", language = "", engine = "api", splitBySong = false, threads = 16), runBlocking { AppPrefs(app).settings.first() })
    }
}
