/*
 * Backs the app's screens with one Android ViewModel that exposes StateFlows for settings,
 * favorites, history, recordings, Whisper models and output devices, plus a single UiState that
 * most methods change through copy. Playback goes through a MediaController that connects to
 * PlaybackService asynchronously. Its listener feeds play state, errors and stream titles into
 * UiState, and each new title writes a history event and starts an artist-info lookup. Output
 * switches between the local engine, Cast and DLNA, tracked in _target. While Cast is active the
 * local controller keeps playing at volume 0, and it returns to 1 when output goes back to Local.
 * Recording, transcription and model downloads are handed to services and WhisperModels, lists are
 * reloaded after each change, and messages wait in UiState.message until consumeMessage clears
 * them.
 */
package com.solvitix.radiolyrics.ui

import android.app.Application
import android.content.ComponentName
import android.net.Uri
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionToken
import com.solvitix.radiolyrics.data.AppPrefs
import com.solvitix.radiolyrics.data.RadioBrowserApi
import com.solvitix.radiolyrics.data.Settings
import com.solvitix.radiolyrics.data.SongEvent
import com.solvitix.radiolyrics.data.Station
import com.solvitix.radiolyrics.info.ArtistInfoRepository
import com.solvitix.radiolyrics.info.NowInfo
import com.solvitix.radiolyrics.info.TitleParser
import com.solvitix.radiolyrics.output.CastController
import com.solvitix.radiolyrics.output.Dlna
import com.solvitix.radiolyrics.output.LocalOutputs
import com.solvitix.radiolyrics.player.PlaybackService
import com.solvitix.radiolyrics.record.RecState
import com.solvitix.radiolyrics.record.RecordingService
import com.solvitix.radiolyrics.record.RecordingStore
import com.solvitix.radiolyrics.transcribe.LocalWhisper
import com.solvitix.radiolyrics.transcribe.TProgress
import com.solvitix.radiolyrics.transcribe.TranscribeService
import com.solvitix.radiolyrics.transcribe.WhisperLib
import com.solvitix.radiolyrics.transcribe.WhisperModels
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/**
 * Every coroutine started here runs in viewModelScope, so searches, lookups, downloads and
 * discovery still pending are cancelled when the ViewModel is cleared.
 */
class MainViewModel(app: Application) : AndroidViewModel(app) {

    private val prefs = AppPrefs(app)

    /**
     * Shared eagerly, so methods can read settings.value synchronously from the start; it holds a
     * default Settings() until the prefs flow first emits.
     */
    val settings: StateFlow<Settings> =
        prefs.settings.stateIn(viewModelScope, SharingStarted.Eagerly, Settings())
    /**
     * Entries are matched by uuid; each edit path filters by uuid and then writes the whole list
     * back through prefs.
     */
    val favorites: StateFlow<List<Station>> =
        prefs.favorites.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val history: StateFlow<List<SongEvent>> =
        prefs.history.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * This is the same flow RecordingService exposes, so the UI sees the service's updates
     * directly; toggleRecord also writes into it to clear the error.
     */
    val recState: StateFlow<RecState> = RecordingService.state

    /**
     * Every change goes through update with copy, so each call replaces only the fields it names
     * and keeps the rest of the state.
     */
    internal val _ui = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = _ui.asStateFlow()

    private val _recordings = MutableStateFlow<List<RecordingStore.Recording>>(emptyList())
    val recordings: StateFlow<List<RecordingStore.Recording>> = _recordings.asStateFlow()
    val recordingsDir: String = RecordingStore.dir(app).absolutePath

    // 文字起こし(録音ごと)の進捗 と インストール済みモデル / ダウンロード進捗(モデル)
    val transcribeProgress: StateFlow<Map<String, TProgress>> = TranscribeService.progress
    private val _models = MutableStateFlow<List<WhisperModels.Installed>>(emptyList())
    val installedModels: StateFlow<List<WhisperModels.Installed>> = _models.asStateFlow()
    /**
     * Holds a fraction from 0 to 1 only while a download is running; downloadModel removes the
     * entry however the job ends.
     */
    private val _downloads = MutableStateFlow<Map<String, Float>>(emptyMap())   // file -> 取得割合
    val downloads: StateFlow<Map<String, Float>> = _downloads.asStateFlow()
    /**
     * Keyed by model file name like _downloads; it is read and written only inside main-thread
     * code of this class.
     */
    private val downloadJobs = mutableMapOf<String, Job>()
    val whisperAvailable: Boolean = WhisperLib.available
    /**
     * A getter, so the value is read again on every access.
     */
    val whisperSystemInfo: String get() = LocalWhisper.systemInfo

    // 出力経路: 端末のスピーカー / Chromecast / DLNA。
    val localOutputs = LocalOutputs(app)
    /**
     * The end callback calls onRemoteEnded, which acts only if the target is still Cast at that
     * moment.
     */
    val cast = CastController(app) { onRemoteEnded() }   // Cast 側が終了したらこの端末へ戻す
    private val _target = MutableStateFlow<OutputTarget>(OutputTarget.Local)
    val outputTarget: StateFlow<OutputTarget> = _target.asStateFlow()
    /**
     * The last device id passed to selectLocal; it stays null until a local device is chosen.
     */
    private val _preferredLocal = MutableStateFlow<Int?>(null)
    val preferredLocal: StateFlow<Int?> = _preferredLocal.asStateFlow()
    private val _dlnaDevices = MutableStateFlow<List<Dlna.Device>>(emptyList())
    val dlnaDevices: StateFlow<List<Dlna.Device>> = _dlnaDevices.asStateFlow()
    private val _dlnaSearching = MutableStateFlow(false)
    val dlnaSearching: StateFlow<Boolean> = _dlnaSearching.asStateFlow()
    /**
     * Volume in percent while a remote is active, e.g. a Cast volume of 0.35 becomes 35; null
     * whenever output is local.
     */
    private val _remoteVolume = MutableStateFlow<Int?>(null)
    val remoteVolume: StateFlow<Int?> = _remoteVolume.asStateFlow()
    private var dlnaJob: Job? = null

    /**
     * Null until the async build in connectController succeeds; play and playRecording return
     * early without it, and other callers skip the call through ?.
     */
    internal var controller: MediaController? = null
    private var controllerFuture: ListenableFuture<MediaController>? = null
    private var infoJob: Job? = null
    private var searchJob: Job? = null

    /**
     * Attached to the controller once the connection succeeds and removed again in onCleared.
     */
    private val listener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            _ui.update { it.copy(isPlaying = isPlaying) }
        }
        override fun onPlaybackStateChanged(state: Int) {
            // Only the buffering flag is derived here; any other state, such as READY or ENDED,
            // sets it to false.
            _ui.update { it.copy(buffering = state == Player.STATE_BUFFERING) }
        }
        override fun onPlayerError(error: PlaybackException) {
            _ui.update { it.copy(playerError = "再生エラー: ${error.errorCodeName}") }
        }
        override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
            // Titles are ignored when no live station is current, so metadata from a recording
            // (current = null) never reaches onNewTitle.
            val st = _ui.value.current ?: return
            val title = mediaMetadata.title?.toString()?.trim()
            // A title equal to the station name is skipped, so it is not logged as a song: station
            // "FM X" sending "FM X" is dropped, while "Artist - Song" goes on.
            if (!title.isNullOrBlank() && title != st.name) onNewTitle(title, st)
        }
    }

    init {
        // Starts the async controller connection; until it completes, play asks the user to try
        // again.
        connectController()
        // Migration and the first recordings load run in one coroutine, so the first list already
        // includes converted files.
        migrateAndRefresh()
        // バックグラウンド録音の完了/変化を受けて一覧更新
        viewModelScope.launch { RecordingService.filesVersion.collect { refreshRecordings() } }
        viewModelScope.launch { TranscribeService.doneVersion.collect { refreshRecordings() } }
        viewModelScope.launch { TranscribeService.events.collect { toast(it) } }
        WhisperModels.cleanupParts(app)
        refreshModels()
        // Runs an empty query so results are filled on first display.
        search("")   // 初期表示の検索
    }

    private fun connectController() {
        val app = getApplication<Application>()
        val token = SessionToken(app, ComponentName(app, PlaybackService::class.java))
        val future = MediaController.Builder(app, token).buildAsync()
        controllerFuture = future
        // The callback runs on the main executor, so controller and _ui are set on the main
        // thread; a failed build leaves controller null and shows no message.
        future.addListener({
            runCatching { future.get() }.onSuccess { c ->
                controller = c
                c.addListener(listener)
                _ui.update { it.copy(isPlaying = c.isPlaying) }
            }
        }, ContextCompat.getMainExecutor(app))
    }

    fun setGlobal(global: Boolean) = _ui.update { it.copy(global = global) }

    // ---- search ----
    fun search(q: String) {
        // Cancelling the previous job means only the latest query writes results: typing "a" and
        // then "ab" quickly leaves only the "ab" results.
        searchJob?.cancel()
        _ui.update { it.copy(query = q, searching = true, searchError = null) }
        searchJob = viewModelScope.launch {
            // The country argument is null when global is on, otherwise "JP".
            val result = runCatching { RadioBrowserApi.search(q, if (_ui.value.global) null else "JP") }
                .onFailure { if (it is CancellationException) throw it }
            _ui.update {
                it.copy(
                    results = result.getOrDefault(emptyList()),
                    searching = false,
                    searchError = result.exceptionOrNull()?.message,
                )
            }
        }
    }

    // ---- favorites ----
    fun toggleFavorite(st: Station) {
        viewModelScope.launch {
            val cur = favorites.value
            // Membership is checked by uuid, so a stored station is removed even if its other
            // fields differ; a new station is appended at the end.
            val next = if (cur.any { it.uuid == st.uuid }) cur.filterNot { it.uuid == st.uuid }
                       else cur + st
            prefs.setFavorites(next)
        }
    }

    // ---- custom stations (お気に入りとして保存) ----
    fun addCustomStation(name: String, url: String) {
        val u = url.trim()
        if (!u.startsWith("http")) {
            toast("http:// または https:// で始まるURLを入力してください"); return
        }
        val st = Station(
            uuid = "custom-" + u.hashCode().toUInt().toString(16),
            name = name.trim().ifBlank { u.substringAfter("://").substringBefore('/') },
            url = u,
            country = "手動追加",
            hls = u.lowercase().contains(".m3u8"),
        )
        viewModelScope.launch {
            prefs.setFavorites(favorites.value.filterNot { it.uuid == st.uuid } + st)
        }
        // The message is shown at once, before the save coroutine has finished.
        toast("お気に入りに追加しました")
    }

    // ---- playback ----
    fun play(st: Station) {
        val c = controller ?: run { toast("プレイヤーを準備中です。もう一度お試しください"); return }
        // Only http(s) favicons become artwork; any other value leaves the artwork URI null.
        val artwork = st.favicon.takeIf { it.startsWith("http") }
        val item = MediaItem.Builder()
            .setMediaId(st.uuid)
            .setUri(st.url)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(st.name)
                    .setArtworkUri(artwork?.let { Uri.parse(it) })
                    .build()
            )
            .apply { if (st.hls) setMimeType(MimeTypes.APPLICATION_M3U8) }
            .build()
        // Clears the title, the pinned selection and the info from the previous station before
        // playback starts, so none of them carries over to the new one.
        _ui.update {
            it.copy(
                current = st, playingFileTitle = null, playerError = null,
                nowRaw = null, selectedRaw = null, info = null,
            )
        }
        c.setMediaItem(item)
        c.prepare()
        c.play()
        // Calls RadioBrowserApi.click in the background and ignores any failure.
        viewModelScope.launch { runCatching { RadioBrowserApi.click(st.uuid) } }
        // When a remote output is active the same station is forwarded there; for Cast this also
        // mutes the local engine.
        if (_target.value !is OutputTarget.Local) sendToRemote(st)
    }

    // 録音をローカルファイルとして再生。出力はこの端末のみ — リモート出力中なら切断してから鳴らす
    fun playRecording(r: RecordingStore.Recording) {
        // Returns without touching the output target while the controller is not ready.
        controller ?: return
        if (_target.value !is OutputTarget.Local) {
            disconnectRemote(silent = true)
            toast("録音はこの端末（Bluetooth含む）でのみ再生できます。出力先を切り替えました")
        }
        val c = controller ?: return
        val item = MediaItem.Builder()
            .setUri(Uri.fromFile(r.file))
            .setMediaMetadata(MediaMetadata.Builder().setTitle(r.title).setArtist(r.station).build())
            .build()
        c.setMediaItem(item)
        c.prepare()
        c.play()
        // With current null, the metadata listener ignores titles, and recording or a remote
        // switch is refused until a station is played again.
        _ui.update { it.copy(current = null, playingFileTitle = r.title, playerError = null, nowRaw = null) }
        // 曲名があれば情報を引く
        if (r.title != r.station) showInfo(r.title)
    }

    fun stop() {
        controller?.stop()
        controller?.clearMediaItems()
        // MediaController.stop() は isPlaying を false にしても onIsPlayingChanged を送らないので、ここで反映する
        _ui.update { it.copy(isPlaying = false) }
        // Remote playback is stopped too, but the target stays selected, so the next play sends
        // its station to the same device.
        when (val t = _target.value) {
            is OutputTarget.Cast -> cast.stopPlayback()
            is OutputTarget.Dlna -> viewModelScope.launch { com.solvitix.radiolyrics.ui.stop(t) }
            OutputTarget.Local -> {}
        }
    }

    // ---- output picker ----
    fun openOutputs() {
        cast.startDiscovery()
        searchDlna()
    }

    fun closeOutputs() = cast.stopDiscovery()

    fun searchDlna() {
        // Only one discovery runs at a time; calls made while it is active are ignored.
        if (dlnaJob?.isActive == true) return
        _dlnaSearching.value = true
        dlnaJob = viewModelScope.launch {
            // Any failure during discovery gives an empty list instead of an error.
            var list = runCatching { Dlna.discover(getApplication()) }.getOrDefault(emptyList())
            // 現在の出力先が一覧から漏れないよう保持
            val cur = (_target.value as? OutputTarget.Dlna)?.device
            // The current DLNA target is appended if discovery missed it, matched by id, so the
            // picker can still show it.
            if (cur != null && list.none { it.id == cur.id }) list = list + cur
            _dlnaDevices.value = list
            _dlnaSearching.value = false
        }
    }

    // この端末のスピーカーへ戻す(リモート出力があれば切断)。deviceId=null は -1 として送る
    fun selectLocal(deviceId: Int?) {
        // Leaving a remote output resets the target to Local without a message before the device
        // is applied.
        if (_target.value !is OutputTarget.Local) disconnectRemote(silent = true)
        _preferredLocal.value = deviceId
        // Sent as a custom session command carrying the id under the "device_id" key of the
        // extras; the command's own bundle is empty.
        controller?.sendCustomCommand(
            SessionCommand(PlaybackService.SET_AUDIO_DEVICE, Bundle.EMPTY),
            Bundle().apply { putInt("device_id", deviceId ?: -1) })
        // Volume is set back to 1 because sendToRemote mutes the local engine to 0 for Cast.
        controller?.volume = 1f
    }

    // Chromecast へ切替。再生中の局をそのまま流す
    fun selectCast(route: CastController.Route) {
        // A live station is required; while a recording plays, current is null and the switch is
        // refused.
        val st = _ui.value.current ?: run { toast("先に放送局を選んで再生してください"); return }
        // An existing Cast target is not disconnected here; the new route simply replaces it in
        // _target.
        if (_target.value is OutputTarget.Dlna) disconnectRemote(silent = true)
        // The target is set before the connection completes, so sendToRemote in the callback takes
        // the Cast branch.
        _target.value = OutputTarget.Cast(route.id, route.name)
        toast("「${route.name}」に接続中…")
        cast.connect(route.id) {
            // Uses the station current when the connection finishes, falling back to the one
            // captured at the start.
            sendToRemote(_ui.value.current ?: st)
            _remoteVolume.value = cast.volume()?.let { (it * 100).toInt() }
        }
    }

    fun selectDlna(dev: Dlna.Device) {
        val st = _ui.value.current ?: run { toast("先に放送局を選んで再生してください"); return }
        if (_target.value is OutputTarget.Cast) disconnectRemote(silent = true)
        // Set before sendToRemote, which decides what to do from _target.
        _target.value = OutputTarget.Dlna(dev)
        sendToRemote(st)
        viewModelScope.launch { _remoteVolume.value = Dlna.getVolume(dev) }
    }

    // 再生中の局をリモートへ流す
    private fun sendToRemote(st: Station) {
        if (st.uuid.isBlank()) return   // uuid の無い局はリモートへ送らない
        val mime = mimeOf(st)
        // The latest stream title is sent as the display title, or "Radio Link" if none has
        // arrived.
        val title = _ui.value.nowRaw ?: "Radio Link"
        when (val t = _target.value) {
            is OutputTarget.Cast -> {
                // ローカルエンジンは無音にする
                cast.load(st.url, st.name, title, mime, st.favicon)
                // Local playback keeps running at volume 0, so going back to Local only has to set
                // the volume to 1 again.
                controller?.volume = 0f
            }
            is OutputTarget.Dlna ->
                viewModelScope.launch { sendToRemote(this@MainViewModel, t, st, mime) }
            OutputTarget.Local -> {}
        }
    }

    fun setRemoteVolume(v: Int) {
        // The value shown changes immediately, before the device applies it.
        _remoteVolume.value = v
        when (val t = _target.value) {
            is OutputTarget.Cast -> cast.setVolume(v / 100.0)
            is OutputTarget.Dlna -> viewModelScope.launch { setRemoteVolume(this@MainViewModel, t, v) }
            OutputTarget.Local -> {}
        }
    }

    // この端末のスピーカーへ戻す
    // (silent: トーストを出さない)
    fun disconnectRemote(silent: Boolean = false) {
        when (val t = _target.value) {
            is OutputTarget.Cast -> cast.disconnect()
            is OutputTarget.Dlna -> viewModelScope.launch { DisconnectRemoteAction(t)() }
            // When output is already local, nothing changes and no message is shown.
            OutputTarget.Local -> return
        }
        // State is reset at once, while the DLNA disconnect still runs in its coroutine.
        _target.value = OutputTarget.Local
        _remoteVolume.value = null
        controller?.volume = 1f
        if (!silent) toast("この端末での再生に戻しました")
    }

    // Cast 側で接続が終了したら、この端末での再生に戻す
    private fun onRemoteEnded() {
        // Has no effect once the user has switched to DLNA or Local, so a late end callback cannot
        // override that choice.
        if (_target.value is OutputTarget.Cast) {
            _target.value = OutputTarget.Local
            _remoteVolume.value = null
            controller?.volume = 1f
            toast("Castの接続が終了したため、この端末での再生に戻しました")
        }
    }

    /**
     * Checks run in order and the first match wins: the HLS flag or ".m3u8" in the URL beats the
     * codec, so codec "AAC" with a .m3u8 URL gives M3U8; "aac+" alone gives audio/aac; an
     * unmatched codec such as "mp3" falls through to MPEG.
     */
    private fun mimeOf(st: Station): String {
        val codec = st.codec.lowercase()
        return when {
            st.hls || st.url.lowercase().contains(".m3u8") -> MimeTypes.APPLICATION_M3U8
            "aac" in codec -> "audio/aac"
            "ogg" in codec || "vorbis" in codec -> MimeTypes.AUDIO_OGG
            "opus" in codec -> MimeTypes.AUDIO_OGG   // Ogg Opus
            "flac" in codec -> MimeTypes.AUDIO_FLAC
            else -> MimeTypes.AUDIO_MPEG
        }
    }

    // ---- now info ----
    private fun onNewTitle(raw: String, st: Station) {
        // Metadata callbacks that repeat the same title are dropped, so each change is logged
        // once; going back to an earlier title after a different one logs it again.
        if (raw == _ui.value.nowRaw) return
        _ui.update { it.copy(nowRaw = raw) }
        viewModelScope.launch { prefs.addHistory(SongEvent(System.currentTimeMillis(), st.name, raw)) }
        // 録音を開いていない（＝ライブ追従中）時だけ自動で情報表示を更新
        if (_ui.value.selectedRaw == null) loadInfo(raw)
    }

    fun showInfo(raw: String) {
        // selectedRaw pins the info panel to this title; onNewTitle stops loading info
        // automatically until followLive clears it.
        _ui.update { it.copy(selectedRaw = raw) }
        loadInfo(raw)
    }

    fun followLive() {
        _ui.update { it.copy(selectedRaw = null) }
        // With no live title yet, the panel is emptied instead of keeping the pinned info.
        _ui.value.nowRaw?.let { loadInfo(it) }
                ?: _ui.update { it.copy(info = null) }
    }

    private fun loadInfo(raw: String) {
        // Cancelling the previous lookup stops an older, slower one from overwriting newer info.
        infoJob?.cancel()
        _ui.update { it.copy(infoLoading = true) }
        infoJob = viewModelScope.launch {
            val info = runCatching { ArtistInfoRepository.lookup(raw) }
                .getOrElse { if (it is CancellationException) throw it; NowInfo(TitleParser.parse(raw), null, null) }
            _ui.update { it.copy(info = info, infoLoading = false) }
        }
    }

    fun clearHistory() = viewModelScope.launch { prefs.clearHistory() }

    // ---- recording ----
    fun toggleRecord() {
        val app = getApplication<Application>()
        // While a recording is active this only stops it, whatever station is current.
        if (recState.value.active) { RecordingService.stop(app); return }
        val st = _ui.value.current ?: run { toast("先に放送局を再生してください"); return }
        if (st.hls) { toast("この局(HLS形式)は録音に対応していません"); return }
        // Clears the previous error so an old failure is not shown for the new attempt.
        RecordingService.state.update { it.copy(error = null) }
        // The service records from the station URL itself, with splitBySong read from settings at
        // the moment recording starts.
        RecordingService.start(app, st.url, st.name, settings.value.splitBySong)
    }

    // 録音一覧を読み直す
    fun refreshRecordings() {
        // Listing runs on IO; the result is assigned back on the main thread.
        viewModelScope.launch { _recordings.value = withContext(Dispatchers.IO) { RecordingStore.list(getApplication()) } }
    }

    // これまでの録音を Radio Link 専用形式へ変換してから一覧を読み直す
    private fun migrateAndRefresh() {
        viewModelScope.launch {
            val n = withContext(Dispatchers.IO) { RecordingStore.migrateLegacy(getApplication()) }
            // n counts the converted recordings; when it is zero no message is shown.
            if (n > 0) toast("これまでの録音 $n 件を Radio Link 専用形式に変換しました")
            refreshRecordings()
        }
    }

    fun importRecording(uri: Uri) {
        viewModelScope.launch {
            // Either outcome is reported, and the list is reloaded in both cases.
            runCatching { withContext(Dispatchers.IO) { RecordingStore.import(getApplication(), uri) } }
                .onSuccess { toast("録音を取り込みました：$it") }
                .onFailure { toast("取り込めませんでした：${it.message}") }
            refreshRecordings()
        }
    }

    fun deleteRecording(r: RecordingStore.Recording) {
        viewModelScope.launch {
            // Removes the audio file with its .json and .txt sidecars.
            withContext(Dispatchers.IO) { RecordingStore.delete(r) }
            refreshRecordings()
        }
    }

    // ---- Whisper transcription ----
    fun transcribe(r: RecordingStore.Recording) {
        val s = settings.value
        // エンジンが端末内のときはキー不要
        if (s.isLocal) {
            if (!whisperAvailable) { toast("この端末では端末内Whisperを利用できません。設定でクラウドAPIに切り替えてください"); return }
            if (!WhisperModels.file(getApplication(), s.localModel).exists()) {
                toast("設定タブで端末内Whisperのモデルをダウンロードしてください"); return
            }
        } else {
            // api.openai.com を指定したときだけキー必須
            if (s.apiKey.isBlank() && s.endpoint.contains("api.openai.com")) {
                toast("設定タブでAPIキーを入力してください"); return
            }
        }
        // Queued by file path, the same key cancelTranscribe passes.
        TranscribeService.enqueue(getApplication(), r.file.path)
    }

    fun cancelTranscribe(r: RecordingStore.Recording) =
        TranscribeService.cancel(getApplication(), r.file.path)

    // ---- Whisper models ----
    fun refreshModels() {
        viewModelScope.launch { _models.value = withContext(Dispatchers.IO) { WhisperModels.installed(getApplication()) } }
    }

    fun downloadModel(m: WhisperModels.Model) {
        // One download per model file; a second request while it is active is ignored.
        if (downloadJobs[m.file]?.isActive == true) return
        _downloads.update { it + (m.file to 0f) }
        downloadJobs[m.file] = viewModelScope.launch {
            try {
                WhisperModels.download(getApplication(), m) { done, total ->
                    _downloads.update { it + (m.file to (done.toFloat() / total).coerceIn(0f, 1f)) }
                }
                toast("モデル「${m.label}」を保存しました。以後は通信なしで文字起こしできます")
                // 何も選ばれていない/未インストールのモデルを選んでいたら自動でこれを使う
                if (installedModels.value.isEmpty() || settings.value.localModel == m.file ||
                    !WhisperModels.file(getApplication(), settings.value.localModel).exists())
                    selectModel(m.file)
            } catch (e: CancellationException) {
                toast("ダウンロードを中止しました")
            } catch (e: Exception) {
                toast("ダウンロード失敗: ${e.message}")
            } finally {
                // Runs on every outcome, so the progress entry and job slot are freed and the
                // model list is reloaded.
                _downloads.update { it - m.file }
                downloadJobs.remove(m.file)
                refreshModels()
            }
        }
    }

    /**
     * Only cancels the job; downloadModel's finally block does the cleanup.
     */
    fun cancelDownload(file: String) { downloadJobs[file]?.cancel() }

    fun deleteModel(name: String) {
        viewModelScope.launch {
            // 使用中のモデルならエンジンを開放してから消す
            if (settings.value.localModel == name) LocalWhisper.release()
            withContext(Dispatchers.IO) { WhisperModels.delete(getApplication(), name) }
            refreshModels()
            toast("モデルを削除しました")
        }
    }

    fun importModel(uri: Uri) {
        toast("モデルを取り込み中…")
        viewModelScope.launch {
            runCatching { WhisperModels.import(getApplication(), uri) }
                .onSuccess { selectModel(it); toast("モデルを取り込みました：$it") }
                .onFailure { toast("取り込み失敗: ${it.message}") }
            refreshModels()
        }
    }

    fun selectModel(name: String) = updateSettings { it.copy(localModel = name) }

    // ---- settings ----
    fun setEngine(engine: String) = updateSettings { it.copy(engine = engine) }
    private fun updateSettings(f: (Settings) -> Settings) {
        // f is applied to the current settings.value when the coroutine runs, so each change
        // builds on the latest collected settings.
        viewModelScope.launch { prefs.saveSettings(f(settings.value)) }
    }

    /**
     * Replaces all settings with s, unlike updateSettings, and confirms with a message.
     */
    fun saveSettings(s: Settings) {
        viewModelScope.launch {
            prefs.saveSettings(s)
            toast("設定を保存しました")
        }
    }

    /**
     * Only one message is held; a second call before consumeMessage replaces the first.
     */
    fun toast(msg: String) = _ui.update { it.copy(message = msg) }
    fun consumeMessage() = _ui.update { it.copy(message = null) }

    override fun onCleared() {
        // The listener is removed first so no callback updates UiState during teardown.
        controller?.removeListener(listener)
        // releaseFuture releases the controller if it connected, or cancels the connection if it
        // is still pending.
        controllerFuture?.let { MediaController.releaseFuture(it) }
        localOutputs.release()
        cast.release()
        // 文字起こし中(進捗マップにエントリーがある間)はネイティブのコンテキストを解放しない
        val busy = TranscribeService.progress.value.isNotEmpty()
        if (!busy) {
            LocalWhisper.release()
        }
        super.onCleared()
    }
}
