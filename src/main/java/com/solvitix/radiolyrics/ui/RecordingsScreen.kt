/*
 * Shows the recordings tab: it collects the recording list, the transcription progress map and the
 * settings from the view model, and draws a header, an empty hint or one card per recording. Each
 * card's progress entry is looked up by the recording's file path. That entry decides whether the
 * card offers a transcribe button or a cancel button, and what kind of progress bar it shows.
 * Deleting is two steps: the trash button only stores the recording in local state, and a confirm
 * dialog performs the actual delete. Importing goes through the system document picker, and
 * sharing sends the file through a content URI.
 */
package com.solvitix.radiolyrics.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.solvitix.radiolyrics.record.RecordingStore
import com.solvitix.radiolyrics.record.Rlk
import com.solvitix.radiolyrics.transcribe.TProgress

/** 録音タブ。録音の一覧・再生・書き起こし・共有・削除。 */
@Composable
fun RecordingsScreen(vm: MainViewModel, onPlayed: () -> Unit) {
    val recs by vm.recordings.collectAsStateWithLifecycle()
    val prog by vm.transcribeProgress.collectAsStateWithLifecycle()
    val settings by vm.settings.collectAsStateWithLifecycle()
    val ctx = LocalContext.current
    // Holds the recording waiting for delete confirmation. The dialog is shown exactly while this
    // is non-null.
    val toDelete = remember { mutableStateOf<RecordingStore.Recording?>(null) }

    // The picker returns a null uri when the user backs out, and that case is ignored.
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri -> uri?.let { vm.importRecording(it) } }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { RecordingsHeader(vm = vm, onImport = { importLauncher.launch(arrayOf("*/*")) }, count = recs.size) }
        if (recs.isEmpty()) item { EmptyRecordingsHint() }
        // File paths must be unique because lazy list keys must be. The same path is the key into
        // the progress map.
        items(recs, key = { it.file.path }) { r ->
            RecordingCard(r, prog[r.file.path], engineLabel(settings.isLocal),
                onPlay = { vm.playRecording(r); onPlayed() },
                onTranscribe = { vm.transcribe(r) },
                onCancel = { vm.cancelTranscribe(r) },
                onShare = { shareFile(ctx, r) },
                onDelete = { toDelete.value = r },
            )
        }
    }

    // Confirming deletes and then clears the state. Dismissing or cancelling only clears it, so
    // nothing is deleted.
    toDelete.value?.let { r ->
        AlertDialog(
            onDismissRequest = { toDelete.value = null },
            confirmButton = { TextButton(onClick = { vm.deleteRecording(r); toDelete.value = null }) { DeleteConfirmLabel() } },
            dismissButton = { TextButton(onClick = { toDelete.value = null }) { CancelLabel() } },
            title = { DeleteDialogTitle() },
            text = { Text("「${r.title}」の音声と文字起こしを削除します。") },
        )
    }
}

@Composable
private fun RecordingCard(
    r: RecordingStore.Recording, prog: TProgress?, engineLabel: String,
    onPlay: () -> Unit, onTranscribe: () -> Unit, onCancel: () -> Unit,
    onShare: () -> Unit, onDelete: () -> Unit,
) {
    val clipboard = LocalClipboardManager.current
    // This state is remembered inside the lazy item, so it is lost when the item leaves
    // composition.
    val transcriptExpanded = remember { mutableStateOf(false) }
    Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(r.title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            // Blank parts are dropped before joining, so there are no doubled separators. For
            // example, a blank station gives "date ・ size ・ format".
            Text(
                listOf(r.station, formatDateTime(r.startedAt), formatSize(r.size), r.format)
                    .filter { it.isNotBlank() }.joinToString(" ・ "),
                color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall,
            )
            // The cue list appears only with two or more cues. Zero or one cue hides it.
            if (r.cues.size > 1) {
                Text(
                    r.cues.joinToString("\n") { "${formatDuration(it.t)}  ${it.title}" },
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onPlay) { PlayIcon() }
                // A null progress entry means the recording is neither queued nor running, so the
                // transcribe action is offered. Any entry switches the button to cancel.
                if (prog == null) {
                    TextButton(onClick = onTranscribe) { RecordingTranscribeLabel(r) }
                } else {
                    TextButton(onClick = onCancel) { CancelLabel() }
                }
                // Takes all leftover width, which pushes share and delete to the right edge.
                Spacer(Modifier.weight(1f))
                IconButton(onClick = onShare) { ShareIcon() }
                IconButton(onClick = onDelete) { DeleteIcon() }
            }
            prog?.let { p ->
                Column(Modifier.fillMaxWidth().padding(bottom = 4.dp)) {
                    val f = p.fraction
                    // The queued check comes first, so a queued entry shows an indeterminate bar
                    // even if it has a fraction. Otherwise a null fraction gives an indeterminate
                    // bar with the stage text. A fraction of 0.456 shows a filled bar and "45%",
                    // because the percent is truncated.
                    when {
                        p.queued -> {
                            LinearProgressIndicator(Modifier.fillMaxWidth())
                            Text("順番待ち（$engineLabel）", style = MaterialTheme.typography.bodySmall)
                        }
                        f == null -> {
                            LinearProgressIndicator(Modifier.fillMaxWidth())
                            Text(p.stage, style = MaterialTheme.typography.bodySmall)
                        }
                        else -> {
                            LinearProgressIndicator(progress = { f }, modifier = Modifier.fillMaxWidth())
                            Text("${(f * 100).toInt()}%　${p.stage}", style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
            // The transcript panel appears only when a transcript exists.
            r.transcript?.let { t ->
                Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
                    TranscriptContent(text = t, expanded = transcriptExpanded, clipboard = clipboard)
                }
            }
        }
    }
}

internal fun shareFile(ctx: Context, r: RecordingStore.Recording) {
    // The authority is the package name plus ".files". FileProvider rejects files outside the
    // paths configured for that authority.
    val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", r.file)
    // The read grant lets the receiving app open the content URI without any storage permission of
    // its own.
    val send = Intent(Intent.ACTION_SEND)
        .setType(Rlk.MIME) // Radio Link 独自形式
        .putExtra(Intent.EXTRA_STREAM, uri)
        .putExtra(Intent.EXTRA_SUBJECT, "Radio Link 録音: ${r.title}")
        .putExtra(Intent.EXTRA_TEXT,
            "Radio Link の録音ファイル（.rlk）です。Radio Link アプリの「録音」タブ →「取り込む」で開くと再生できます。")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // Wrapping the intent in a chooser shows the app picker every time instead of a remembered
    // default.
    ctx.startActivity(Intent.createChooser(send, "録音を共有（Radio Link専用形式）"))
}

/** 一覧の見出し：件数・取り込み・再読み込みと、.rlk 形式と保存先の案内。 */
@Composable
private fun RecordingsHeader(vm: MainViewModel, onImport: () -> Unit, count: Int) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("録音ライブラリ ($count)", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            TextButton(onClick = onImport) { Text("取り込む") }
            TextButton(onClick = { vm.refreshRecordings() }) { Text("更新") }
        }
        Text(
            "🔒 録音は Radio Link 専用の暗号化形式（.rlk）で保存されます。共有したファイルは他のプレイヤーでは再生できず、Radio Link に取り込んだ場合のみ再生できます。",
            style = MaterialTheme.typography.bodySmall,
        )
        Text("保存先: ${vm.recordingsDir}", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun EmptyRecordingsHint() {
    Text(
        "録音はまだありません。再生画面の「録音」で放送を録音すると、ここに表示されます。",
        color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodyMedium,
    )
}

/** 順番待ちの行に出す文字起こしエンジン名。 */
private fun engineLabel(local: Boolean): String = if (local) "端末内Whisper" else "クラウドAPI"

@Composable private fun DeleteConfirmLabel() = Text("削除")
@Composable private fun CancelLabel() = Text("キャンセル")
@Composable private fun DeleteDialogTitle() = Text("録音を削除しますか？")
@Composable private fun PlayIcon() = Icon(Icons.Filled.PlayArrow, contentDescription = "再生")
@Composable private fun ShareIcon() = Icon(Icons.Filled.Share, contentDescription = "共有")
@Composable private fun DeleteIcon() = Icon(Icons.Filled.Delete, contentDescription = "削除")

// A recording that already has a transcript offers to run it again.
@Composable
private fun RecordingTranscribeLabel(r: RecordingStore.Recording) =
    Text(if (r.transcript == null) "文字起こし" else "再度文字起こし")

/** 文字起こし本文。畳んだときは3行まで、全文表示とコピーのボタン付き。 */
@Composable
private fun TranscriptContent(text: String, expanded: MutableState<Boolean>, clipboard: ClipboardManager) {
    Column(Modifier.padding(10.dp)) {
        Text(
            text, style = MaterialTheme.typography.bodySmall,
            maxLines = if (expanded.value) Int.MAX_VALUE else 3, overflow = TextOverflow.Ellipsis,
        )
        Row {
            TextButton(onClick = { expanded.value = !expanded.value }) { Text(if (expanded.value) "閉じる" else "全文を表示") }
            TextButton(onClick = { clipboard.setText(AnnotatedString(text)) }) { Text("コピー") }
        }
    }
}
