/*
 * Runs queued transcriptions of recordings as a foreground service, one at a time in arrival
 * order. enqueue marks a path in the process-wide progress flow and sends an enqueue intent.
 * onStartCommand runs on the main thread, appends the path to queue and starts the single worker
 * coroutine if none is running. work takes each path in turn, runs transcribe on IO as an async
 * job and waits for it, then clears the path's progress, advances doneVersion and emits a message
 * to events. Cancel intents either stop the running job and LocalWhisper or drop a path that is
 * still queued. Once the queue is empty, the worker leaves the foreground and stops the service.
 */
package com.solvitix.radiolyrics.transcribe

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import com.solvitix.radiolyrics.MainActivity
import com.solvitix.radiolyrics.R
import com.solvitix.radiolyrics.RadioApp
import com.solvitix.radiolyrics.data.AppPrefs
import com.solvitix.radiolyrics.record.RecordingStore

import java.io.File

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

/**
 * 文字起こしのフォアグラウンドサービス。録音を1件ずつ、受け付けた順に処理する。
 * キューと実行中の管理はメインスレッドだけで行い、文字起こし本体は IO で動かす。
 */
class TranscribeService : Service() {
    companion object {
        private const val ACTION_ENQUEUE = "com.solvitix.radiolyrics.TR_ENQUEUE"
        private const val ACTION_CANCEL = "com.solvitix.radiolyrics.TR_CANCEL"
        private const val EXTRA_PATH = "path"
        /**
         * Both startForeground and notifyUpdate use this id, so each progress update replaces the
         * foreground notification instead of adding a new one.
         */
        private const val NOTIF_ID = 2002

        /** 録音パス → 進捗（待機中と実行中のものだけが入る） */
        val progress = MutableStateFlow<Map<String, TProgress>>(emptyMap())
        /** 1件終わるごと（成否を問わず）に進む。録音一覧の再読み込みトリガ */
        val doneVersion = MutableStateFlow(0)
        /** 終わり方の知らせ（トースト用） */
        val events = MutableSharedFlow<String>(extraBufferCapacity = 8)

        /**
         * The path enters progress before the intent is sent. A second call for the same path is
         * therefore rejected at this check even before the service has run onStartCommand. The
         * entry keeps TProgress's defaults until transcribe reports with queued = false.
         */
        fun enqueue(ctx: Context, path: String) {
            if (path in progress.value) return // 待機中・実行中なら二重登録しない
            progress.update { it + (path to TProgress()) }
            val i = Intent(ctx, TranscribeService::class.java)
                .setAction(ACTION_ENQUEUE)
                .putExtra(EXTRA_PATH, path)
            ContextCompat.startForegroundService(ctx, i)
        }

        /**
         * This goes through plain startService. If nothing is running, onStartCommand takes the
         * queued-path branch and then stops the service, because worker is null.
         */
        fun cancel(ctx: Context, path: String) {
            ctx.startService(
                Intent(ctx, TranscribeService::class.java).setAction(ACTION_CANCEL).putExtra(EXTRA_PATH, path)
            )
        }
    }

    /**
     * SupervisorJob keeps a failing transcription from cancelling the scope and, with it, the
     * worker. work overrides the IO default with Main, while transcribe's async stays on IO.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // 以下はメインスレッドだけで読み書きする
    private val queue = ArrayDeque<String>()
    /**
     * Non-null exactly while work is looping. onStartCommand checks it to decide whether to start
     * a worker or to stop the service.
     */
    private var worker: Job? = null
    /**
     * Holds the path being transcribed, and running holds its job. A cancel for this path cancels
     * running; a cancel for any other path only edits the queue.
     */
    private var current: String? = null
    private var running: Deferred<String>? = null
    /**
     * Updated on every start request, so the final stopSelf in work refers to the newest one.
     */
    private var lastStartId = 0
    /**
     * Written by notifyUpdate from the thread that calls report, and read on the main thread when
     * a new enqueue calls startForeground. A restarted foreground notification therefore shows the
     * latest progress text.
     */
    @Volatile private var note = "準備中…"

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Recorded before branching, so cancel intents and intents without a path also count as
        // the newest start.
        lastStartId = startId
        val path = intent?.getStringExtra(EXTRA_PATH)
        when {
            // An intent without a path changes nothing. The service stops only when idle.
            path == null -> if (worker == null) stopSelf(startId)
            intent?.action == ACTION_ENQUEUE -> {
                // startForegroundService の後は必ず startForeground を呼ぶ
                ServiceCompat.startForeground(
                    this, NOTIF_ID, buildNotification(note),
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0,
                )
                // There is no duplicate check here; the progress check in enqueue is what keeps a
                // path from being queued twice.
                queue.addLast(path)
                // The worker is launched on Main, so queue, current and running are touched only
                // on the main thread. The null check allows only one loop at a time.
                if (worker == null) worker = scope.launch(Dispatchers.Main) { work() }
            }
            else -> {
                // Any action other than enqueue that carries a path is treated as a cancel. For
                // the running path, work reports the outcome once the job ends. A queued path
                // never reaches work, so it is removed and announced here instead.
                if (path == current) {
                    // 端末内は LocalWhisper の中断、API は async の取り消しで OkHttp の呼び出しも止まる
                    running?.cancel()
                    LocalWhisper.cancel()
                } else {
                    queue.remove(path)
                    progress.update { it - path }
                    events.tryEmit("文字起こしを中止しました")
                }
                if (worker == null) stopSelf(startId)
            }
        }
        // The system does not recreate the service after its process dies, so the in-memory queue
        // is not restored.
        return START_NOT_STICKY
    }

    /** キューが空になるまで1件ずつ処理し、空になったらサービスを終える（メインスレッド）。 */
    private suspend fun work() {
        // There is no suspension point between the empty check and worker = null, and
        // onStartCommand runs on the same main thread. A new enqueue therefore either lands in the
        // queue before the check or sees worker == null and starts a new loop.
        while (true) {
            val path = queue.removeFirstOrNull() ?: break
            // current and running are set right after async with no suspension in between, so a
            // cancel intent cannot arrive in that gap.
            val job = scope.async { transcribe(path) }
            current = path
            running = job
            // A cancelled job makes await throw CancellationException, which produces the cancel
            // message. Any other exception produces the failure message with the exception's text.
            val msg = try {
                "文字起こしが完了しました：${job.await()}"
            } catch (e: CancellationException) {
                "文字起こしを中止しました"
            } catch (e: Exception) {
                "文字起こしに失敗しました：${e.message}"
            }
            // This cleanup runs for every outcome, so doneVersion advances on success, failure and
            // cancel alike.
            current = null
            running = null
            progress.update { it - path }
            doneVersion.update { it + 1 }
            // tryEmit never suspends. With no collector the message is simply not delivered, and
            // up to 8 messages can wait in the buffer for slow collectors.
            events.tryEmit(msg)
        }
        worker = null
        // Reset so that the next run's first startForeground shows the initial text, not the last
        // job's progress.
        note = "準備中…"
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        // 後続の開始要求が届いていれば止めない
        stopSelf(lastStartId)
    }

    /** 1件を文字起こしして保存する（IO）。戻り値は録音の題名。 */
    private suspend fun transcribe(path: String): String {
        // Captured here because report is a plain, non-suspending lambda and cannot look up its
        // own coroutine's Job.
        val job = currentCoroutineContext().job
        val file = File(path)
        // Settings are read once per recording, so changes made during a run take effect from the
        // next recording.
        val s = AppPrefs(this).settings.first()
        // If the recording is listed, its stored title serves both as the engines' hint and as the
        // display title. Otherwise the file name without extension is shown and no hint is passed.
        val hint = RecordingStore.list(this).find { it.file.path == path }?.title
        val title = hint ?: file.nameWithoutExtension
        // -2 matches no computed value (-1 for an unknown fraction, otherwise 0 to 100), so the
        // first report always posts a notification. Example: f = null gives -1 and shows just the
        // title. f = 0.427 gives 42 and shows the title with 42%. A later 0.429 is still 42 and
        // posts nothing, although progress is updated on every call.
        var percent = -2
        val report: (Float?, String) -> Unit = { f, stage ->
            // 開始直前に取り消された場合も、最初の進捗通知で止める
            if (!job.isActive) LocalWhisper.cancel()
            progress.update { it + (path to TProgress(queued = false, fraction = f, stage = stage)) }
            val p = f?.let { (it * 100).toInt() } ?: -1
            if (p != percent) {
                percent = p
                notifyUpdate(if (p < 0) title else "$title　$p%")
            }
        }
        report(null, "準備中…")
        // The local engine reports fractions through report. The API path reports only its stage,
        // once, so its notification stays at the bare title.
        val text = if (s.isLocal) {
            LocalWhisper.transcribe(file, WhisperModels.file(this, s.localModel), s.language, hint, s.threads, report)
        } else {
            report(null, "APIで文字起こし中…")
            TranscribeClient.transcribe(this, file, s, hint)
        }
        // This line is reached only when the engine returned text, so a failed or cancelled run
        // saves nothing.
        RecordingStore.saveTranscript(file, text)
        return title
    }

    private fun buildNotification(text: String): Notification {
        // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions. SINGLE_TOP
        // reuses MainActivity when it is already on top.
        val open = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // setOnlyAlertOnce keeps the frequent progress re-posts from alerting again.
        return NotificationCompat.Builder(this, RadioApp.CH_TRANSCRIBE)
            .setSmallIcon(R.drawable.ic_stat_radio)
            .setContentTitle("文字起こし中")
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(open)
            .build()
    }

    private fun notifyUpdate(text: String) {
        note = text
        // Notification failures are ignored; the progress has already reached the flow.
        runCatching { NotificationManagerCompat.from(this).notify(NOTIF_ID, buildNotification(text)) }
    }

    override fun onDestroy() {
        // 実行中の端末内推論を止めてからスコープを閉じる
        if (running != null) LocalWhisper.cancel()
        // Cancelling the scope also cancels the worker and any running transcription job.
        scope.cancel()
        super.onDestroy()
    }
}
