/*
 * Renders the settings screen, where the user picks the transcription engine, edits the language,
 * the cloud API fields, the thread count and the split-by-song switch, and manages on-device
 * Whisper model files. SettingsScreen copies the view model's settings flow into local editable
 * state and writes all of it back in one call when the save button is pressed. Engine choice,
 * model selection, downloads, imports and deletions go straight to the view model as they happen.
 * LocalWhisperSection matches the installed-file list and the download-progress map against the
 * model catalog by file name, and EngineOption and ModelRow are stateless cards driven only by
 * their parameters.
 */
package com.solvitix.radiolyrics.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.solvitix.radiolyrics.data.Settings
import com.solvitix.radiolyrics.transcribe.WhisperModels

@Composable
fun SettingsScreen(vm: MainViewModel) {
    // Each new settings value re-keys the remember blocks below. The edit fields then reset to the
    // stored values, so any unsaved typing is replaced whenever the settings change, for example
    // after an engine switch.
    val s by vm.settings.collectAsStateWithLifecycle()
    var key by remember(s) { mutableStateOf(s.apiKey) }
    var endpoint by remember(s) { mutableStateOf(s.endpoint) }
    var model by remember(s) { mutableStateOf(s.model) }
    var lang by remember(s) { mutableStateOf(s.language) }
    var split by remember(s) { mutableStateOf(s.splitBySong) }
    // A stored thread count of 0 is shown as an empty field. On save, empty or unparsable text
    // turns back into 0, so "" gives 0 and "4" gives 4.
    var threads by remember(s) { mutableStateOf(if (s.threads == 0) "" else s.threads.toString()) }

    // Copies the current settings so fields not edited here, such as the engine and the selected
    // local model, keep their stored values; only the six edited fields are replaced.
    val save = {
        vm.saveSettings(
            s.copy(
                apiKey = key,
                endpoint = endpoint,
                model = model,
                language = lang,
                splitBySong = split,
                threads = threads.toIntOrNull() ?: 0
            )
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("文字起こしエンジン", style = MaterialTheme.typography.titleMedium)
        // The engine cards call setEngine at once rather than waiting for the save button. Exactly
        // one card is shown as selected, since both read the same s.isLocal.
        EngineOption(
            selected = s.isLocal,
            icon = { Icon(Icons.Filled.Lock, contentDescription = null) },
            title = "端末内Whisper（完全ローカル）",
            desc = "音声を外部に送らず、スマホの中だけで文字起こし。無料・オフラインで動作します。モデルの初回ダウンロードのみ通信が必要です。",
            onClick = { vm.setEngine(Settings.ENGINE_LOCAL) }
        )
        EngineOption(
            selected = !s.isLocal,
            icon = { Icon(Icons.Filled.Share, contentDescription = null) },
            title = "クラウドAPI（OpenAI互換）",
            desc = "高速・高精度。録音ファイルをAPIへ送信します（OpenAIは従量課金）。",
            onClick = { vm.setEngine(Settings.ENGINE_API) }
        )

        // Both engines use the language setting, so this field sits outside the engine branch.
        OutlinedTextField(
            value = lang, onValueChange = { lang = it },
            label = { Text("言語（空欄で自動判別。日本語は ja）") },
            singleLine = true, modifier = Modifier.fillMaxWidth()
        )

        // Only the chosen engine's fields are shown. The hidden branch's values stay in local
        // state and are still passed to save unchanged.
        if (s.isLocal) {
            LocalWhisperSection(vm = vm, s = s, threads = threads, onThreads = { threads = it })
        } else {
            HorizontalDivider()
            Text("クラウドAPI", style = MaterialTheme.typography.titleMedium)
            OutlinedTextField(
                value = key, onValueChange = { key = it },
                label = { Text("APIキー") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = endpoint, onValueChange = { endpoint = it },
                label = { Text("APIのベースURL") },
                singleLine = true, modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = model, onValueChange = { model = it },
                label = { Text("音声認識モデル名") },
                singleLine = true, modifier = Modifier.fillMaxWidth()
            )
        }

        HorizontalDivider()
        Text("録音", style = MaterialTheme.typography.titleMedium)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("曲ごとにファイルを分割")
                Text(
                    "曲名が変わるたびに別ファイルに保存します（1曲ずつ文字起こしするのに便利）",
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Switch(checked = split, onCheckedChange = { split = it })
        }

        // Saves all edited fields at once, including the thread count typed in the local section.
        Button(onClick = save, modifier = Modifier.fillMaxWidth()) { Text("設定を保存") }

        HorizontalDivider()
        Text("ご利用にあたって", style = MaterialTheme.typography.titleMedium)
        Text(
            "・録音と文字起こしは個人で楽しむ範囲でご利用ください。録音ファイルや書き起こした歌詞の公開・再配布は著作権法で制限されます。\n" +
                "・歌の文字起こしは伴奏の影響で誤りが出やすく、あくまで聞き取りの補助です。\n" +
                "・局データ: Radio Browser / 曲情報: iTunes Search API / 歌手情報: MusicBrainz・Wikipedia / " +
                "端末内文字起こし: whisper.cpp (MIT License)",
            style = MaterialTheme.typography.bodySmall
        )
    }
}

@Composable
private fun EngineOption(
    selected: Boolean,
    icon: @Composable () -> Unit,
    title: String,
    desc: String,
    onClick: () -> Unit
) {
    // The whole card and its radio button call the same onClick, so tapping anywhere on the option
    // selects it.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        colors = if (selected) {
            // The selected option is highlighted with the primary container color.
            CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
        } else {
            CardDefaults.cardColors()
        }
    ) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            RadioButton(selected = selected, onClick = onClick)
            icon()
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.Bold)
                Text(desc, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
private fun LocalWhisperSection(
    vm: MainViewModel,
    s: Settings,
    threads: String,
    onThreads: (String) -> Unit
) {
    val installed by vm.installedModels.collectAsStateWithLifecycle()
    val downloads by vm.downloads.collectAsStateWithLifecycle()
    // Holds the name of the model awaiting delete confirmation; a non-null value shows the dialog
    // at the end of this section.
    var toDelete by remember { mutableStateOf<String?>(null) }

    // The launcher is registered before the availability check, so it is created on every
    // composition. A null uri means the picker was cancelled, and then nothing is imported.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) vm.importModel(uri)
    }

    HorizontalDivider()
    Text("端末内Whisperのモデル", style = MaterialTheme.typography.titleMedium)

    // When whisperAvailable is false, the section stops after the error text, so no model rows,
    // import button, thread field or delete dialog appear.
    if (!vm.whisperAvailable) {
        Text(
            "この端末のCPUには対応していないため、端末内Whisperを利用できません。クラウドAPIをご利用ください。",
            color = MaterialTheme.colorScheme.error
        )
        return
    }

    Text(
        "使うモデルを選び、最初に一度だけダウンロードしてください。大きいモデルほど高精度ですが、時間とメモリを多く使います。",
        style = MaterialTheme.typography.bodySmall
    )

    // カタログのモデル
    val catalogFiles = WhisperModels.catalog.map { it.file }.toSet()
    // catalogFiles, built just above, is used later to list only the installed files that are not
    // catalog entries.
    for (m in WhisperModels.catalog) {
        // A catalog entry counts as installed only when some installed file has exactly its file
        // name.
        val have = installed.any { it.name == m.file }
        // onSelect does nothing for a model not yet on disk, matching the disabled radio button.
        // progress stays null unless the downloads map has an entry for this file.
        ModelRow(
            title = m.label + if (m.file == WhisperModels.DEFAULT) "（おすすめ）" else "",
            sub = "約${m.sizeMb}MB ・ ${m.note}",
            installed = have,
            selected = s.localModel == m.file,
            progress = downloads[m.file],
            onSelect = { if (have) vm.selectModel(m.file) },
            onDownload = { vm.downloadModel(m) },
            onCancel = { vm.cancelDownload(m.file) },
            onDelete = { toDelete = m.file }
        )
    }

    // 手動インポートしたモデル
    for (m in installed.filter { it.name !in catalogFiles }) {
        // Installed files that are not in the catalog are shown as imported models. They are
        // always installed and never downloading, and their download and cancel actions do
        // nothing, so delete is their only button.
        ModelRow(
            title = m.name,
            sub = "取り込んだモデル ・ ${formatSize(m.size)}",
            installed = true,
            selected = s.localModel == m.name,
            progress = null,
            onSelect = { vm.selectModel(m.name) },
            onDownload = {},
            onCancel = {},
            onDelete = { toDelete = m.name }
        )
    }

    OutlinedButton(
        onClick = { picker.launch(arrayOf("*/*")) },
        modifier = Modifier.fillMaxWidth()
    ) {
        Text("パソコンで入手したモデル（.bin）を取り込む")
    }
    Text(
        "パソコンで huggingface.co/ggerganov/whisper.cpp から ggml-○○.bin を入手してスマホへコピーすれば、スマホ側は一度も通信せずに準備できます。",
        style = MaterialTheme.typography.bodySmall
    )

    // The keep-the-app-open hint appears while the downloads map has at least one entry.
    if (downloads.isNotEmpty()) {
        Text(
            "ダウンロード中はアプリを開いたままにしてください（Wi-Fi推奨）。",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.primary
        )
    }

    // Only digits are kept, at most two of them, so typing "1a23" yields "12" and the largest
    // value is 99. The text is passed up to SettingsScreen and saved there.
    OutlinedTextField(
        value = threads,
        onValueChange = { v -> onThreads(v.filter { it.isDigit() }.take(2)) },
        label = { Text("認識に使う端末のCPUコア数（空欄で自動。低ければ減らすと安定）") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        modifier = Modifier.fillMaxWidth()
    )

    // The engine info line is shown only when whisperSystemInfo is not blank.
    val info = vm.whisperSystemInfo
    if (info.isNotBlank()) {
        Text(
            "エンジン情報: $info",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.outline
        )
    }

    // Confirming deletes the named model and then clears toDelete; dismissing or cancelling only
    // clears it.
    toDelete?.let { name ->
        AlertDialog(
            onDismissRequest = { toDelete = null },
            title = { Text("モデルを削除しますか？") },
            text = { Text("$name を端末から削除します。再度使うにはダウンロードが必要です。") },
            confirmButton = {
                TextButton(onClick = {
                    vm.deleteModel(name)
                    toDelete = null
                }) { Text("削除") }
            },
            dismissButton = { TextButton(onClick = { toDelete = null }) { Text("キャンセル") } }
        )
    }
}

@Composable
private fun ModelRow(
    title: String,
    sub: String,
    installed: Boolean,
    selected: Boolean,
    progress: Float?,
    onSelect: () -> Unit,
    onDownload: () -> Unit,
    onCancel: () -> Unit,
    onDelete: () -> Unit
) {
    // A row counts as selected only when its file is also installed, so a localModel naming a file
    // that is not on disk highlights nothing.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = if (selected && installed) {
            CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)
        } else {
            CardDefaults.cardColors()
        }
    ) {
        Column(modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // 未保存のモデルは選択できない
                RadioButton(
                    selected = selected && installed,
                    onClick = onSelect,
                    enabled = installed
                )
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(title, fontWeight = FontWeight.Bold)
                        if (installed) {
                            Spacer(Modifier.width(4.dp))
                            Icon(
                                Icons.Filled.CheckCircle,
                                contentDescription = "保存済み",
                                modifier = Modifier.padding(top = 1.dp),
                                tint = MaterialTheme.colorScheme.primary
                            )
                        }
                    }
                    Text(sub, style = MaterialTheme.typography.bodySmall)
                }
                when {
                    // The first matching case wins: a running download shows cancel even if the
                    // file is already installed, then installed files show delete, and all others
                    // show download.
                    progress != null -> TextButton(onClick = onCancel) { Text("中止") }
                    installed -> TextButton(onClick = onDelete) { Text("削除") }
                    else -> TextButton(onClick = onDownload) { Text("ダウンロード") }
                }
            }
            // Progress shows as a bar plus a truncated percentage, so 0.456 displays 45%.
            if (progress != null) {
                LinearProgressIndicator(
                    progress = { progress },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp)
                )
                Text(
                    "ダウンロード中 ${(progress * 100).toInt()}%",
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(start = 8.dp, top = 2.dp)
                )
            }
        }
    }
}
