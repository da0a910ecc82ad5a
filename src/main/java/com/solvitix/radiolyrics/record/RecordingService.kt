/*
 * Records a radio stream in a foreground service and publishes its progress through process-wide
 * state flows that the UI observes. Callers use the companion start/stop functions, which only
 * send intents. onStartCommand sends START to startRecording and sends STOP to the running
 * recorder. startRecording shows the notification, builds a StreamRecorder whose callbacks feed
 * state, the notification and filesVersion, then runs it on an IO coroutine. When run returns or
 * throws, that coroutine writes the final state, clears recorder, removes the notification on the
 * main thread and stops the service.
 */
package com.solvitix.radiolyrics.record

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

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * 録音のフォアグラウンドサービス。
 * 停止操作は stop() または録音中通知のアクションから行う。
 */
class RecordingService : Service() {
    companion object {
        private const val ACTION_START = "com.solvitix.radiolyrics.REC_START"
        private const val ACTION_STOP = "com.solvitix.radiolyrics.REC_STOP"
        private const val EXTRA_URL = "url"
        private const val EXTRA_NAME = "name"
        private const val EXTRA_SPLIT = "split"
        private const val NOTIF_ID = 2001

        /**
         * The flow lives in the companion, so observers need no binding, and it outlives each
         * service instance until a new recording replaces it.
         */
        val state = MutableStateFlow(RecState())
        /** ファイル一覧の再読み込みトリガ */
        val filesVersion = MutableStateFlow(0)

        fun start(ctx: Context, url: String, name: String, split: Boolean) {
            val i = Intent(ctx, RecordingService::class.java)
                .setAction(ACTION_START)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_NAME, name)
                .putExtra(EXTRA_SPLIT, split)
            // A service started this way must call startForeground soon, which startRecording does
            // before its duplicate-start guard.
            ContextCompat.startForegroundService(ctx, i)
        }

        fun stop(ctx: Context) {
            ctx.startService(Intent(ctx, RecordingService::class.java).setAction(ACTION_STOP))
        }
    }

    private var recorder: StreamRecorder? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> startRecording(intent)
            ACTION_STOP -> {
                val r = recorder
                // With no recorder this ends the service at once; otherwise stop only signals the
                // recorder, and teardown happens when the run coroutine finishes.
                if (r != null) r.stop() else stopSelf()
            }
            else -> stopSelf()
        }
        // The system will not recreate the service after killing it, so a killed recording is not
        // resumed.
        return START_NOT_STICKY
    }

    private fun startRecording(intent: Intent) {
        val url = intent.getStringExtra(EXTRA_URL) ?: run { stopSelf(); return }
        val name = intent.getStringExtra(EXTRA_NAME) ?: "Radio"
        // Splitting is on when the caller did not set the extra.
        val split = intent.getBooleanExtra(EXTRA_SPLIT, true)

        ServiceCompat.startForeground(
            this, NOTIF_ID, buildNotification(name, null),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0,
        )
        // A second START while recording keeps the existing recorder; the call above has just
        // reset the notification to show no title.
        if (recorder != null) return // 二重起動ガード

        RecordingStore.cleanupParts(this) // 異常終了で残ったパーツを消去

        val rec = StreamRecorder(
            RecordingStore.dir(this),
            url,
            name,
            split,
            { t ->
                state.update { it.copy(title = t) }
                notifyUpdate(name, t)
            },
            { b -> state.update { it.copy(bytes = b) } },
            { filesVersion.update { v -> v + 1 } },
        )
        recorder = rec
        // The whole state is replaced, so the error, title and byte count from any earlier run are
        // cleared.
        state.value = RecState(active = true, station = name, startedAt = System.currentTimeMillis())

        scope.launch {
            val failure = runCatching { rec.run() }.exceptionOrNull()
            state.update {
                it.copy(
                    active = false,
                    error = when {
                        // This is checked first, so a user stop reports no error even if run also
                        // threw.
                        rec.stopped -> null
                        failure != null -> "録音エラー: ${failure.message}"
                        else -> "ストリームが終了したため録音を停止しました"
                    },
                )
            }
            filesVersion.update { it + 1 }
            // Clearing this lets the next START create a new recorder.
            recorder = null
            // Leaving the foreground state and stopping the service are switched back to the main
            // thread.
            withContext(Dispatchers.Main) {
                ServiceCompat.stopForeground(this@RecordingService, ServiceCompat.STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
    }

    private fun buildNotification(station: String, title: String?): Notification {
        val open = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Request code 1 keeps this PendingIntent apart from the content intent above, which uses
        // 0.
        val stop = PendingIntent.getService(
            this, 1,
            Intent(this, RecordingService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, RadioApp.CH_REC)
            .setSmallIcon(R.drawable.ic_stat_radio)
            .setContentTitle("録音中: $station")
            .setContentText(title ?: "曲名を待っています…")
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(open)
            .addAction(0, "録音停止", stop)
            .build()
    }

    private fun notifyUpdate(station: String, title: String?) {
        // Any exception from posting is dropped, so a failed update cannot break the recorder's
        // title callback.
        runCatching {
            NotificationManagerCompat.from(this)
                .notify(NOTIF_ID, buildNotification(station, title))
        }
    }

    override fun onDestroy() {
        recorder?.stop()
        // Cancelling the scope also cancels the run coroutine if it is still active.
        scope.cancel()
        super.onDestroy()
    }
}
