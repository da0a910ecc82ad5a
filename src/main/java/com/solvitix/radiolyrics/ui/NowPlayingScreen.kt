/*
 * Renders the now-playing screen from three view-model flows (ui, recState, history) and sends
 * taps back as MainViewModel calls such as play/stop, toggleRecord, followLive, clearHistory and
 * showInfo. With no station and no played file, a hint replaces only the cover, title and control
 * block. The output button, recording status, errors, info card and history still render below it
 * in one scrolling column. RecordingStatus keeps its own clock that ticks each second while
 * recording, and InfoCard lays out track and artist details and opens links through the platform
 * URI handler.
 */
package com.solvitix.radiolyrics.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.solvitix.radiolyrics.info.NowInfo
import com.solvitix.radiolyrics.info.TitleParser
import com.solvitix.radiolyrics.record.RecState
import kotlinx.coroutines.delay

/** 再生中の画面：ジャケット・局名・曲名・再生停止・録音・曲情報・履歴 */
@Composable
fun NowPlayingScreen(vm: MainViewModel) {
    // collectAsStateWithLifecycle pauses collection while the screen is below the STARTED
    // lifecycle state, so these values resume from the latest emission when it returns.
    val ui by vm.ui.collectAsStateWithLifecycle()
    val rec by vm.recState.collectAsStateWithLifecycle()
    val history by vm.history.collectAsStateWithLifecycle()
    // st can be null while playingFileTitle is set, which is the file-playback case; the labels
    // below then fall back to the file title and 録音ファイル.
    val st = ui.current
    // Plain remember keeps this flag across recompositions but not across configuration changes,
    // so the output sheet closes on rotation.
    var showOutputs by remember { mutableStateOf(false) }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Only a missing station and a missing file title together show the hint; either one alone
        // takes the player branch.
        if (st == null && ui.playingFileTitle == null) {
            Spacer(Modifier.height(80.dp))
            Text("「放送局」タブから局を選ぶと再生が始まります", textAlign = TextAlign.Center)
        } else {
            // 受信した曲名の解析
            val parsed = ui.nowRaw?.let { TitleParser.parse(it) }
            // ジャケットは曲情報のアートワークを優先し、なければ局のアイコン
            val coverUrl = ui.info?.track?.artworkUrl ?: st?.favicon

            CoverImage(url = coverUrl, size = 220.dp)
            Spacer(Modifier.height(12.dp))

            Text(
                text = st?.name ?: "録音ファイル",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelLarge,
            )
            // The title falls back in order: parsed title, file title, then a status message. For
            // example, with nowRaw and playingFileTitle both null and buffering true, 接続中… is
            // shown.
            Text(
                text = parsed?.title ?: ui.playingFileTitle ?: (if (ui.buffering) "接続中…" else "曲名の受信を待っています"),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            // The artist line appears only when the parser split one out of the raw title.
            if (parsed != null) {
                parsed.artist?.let {
                    Text(it, style = MaterialTheme.typography.titleMedium)
                }
            }
            Spacer(Modifier.height(16.dp))

            // 再生・停止・録音ボタン
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // Buffering counts as playing, so a connection that has not started yet can be
                // cancelled. In file playback st is null, and a tap while stopped does nothing.
                FilledIconButton(
                    onClick = { if (ui.isPlaying || ui.buffering) vm.stop() else st?.let(vm::play) },
                    modifier = Modifier.size(64.dp),
                ) {
                    Icon(
                        if (ui.isPlaying || ui.buffering) Icons.Filled.Stop else Icons.Filled.PlayArrow,
                        contentDescription = "再生/停止",
                        modifier = Modifier.size(36.dp),
                    )
                }
                // An active recording keeps the button enabled even without a station, so it can
                // always be stopped.
                Button(
                    onClick = { vm.toggleRecord() },
                    enabled = st != null || rec.active,
                    colors = if (rec.active) ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error,
                        contentColor = MaterialTheme.colorScheme.onError,
                    ) else ButtonDefaults.buttonColors(),
                ) {
                    Icon(Icons.Filled.FiberManualRecord, null)
                    Spacer(Modifier.width(6.dp))
                    Text(if (rec.active) "録音停止" else "録音")
                }
            }
            // The spinner sits under the buttons only while connecting.
            if (ui.buffering) {
                CircularProgressIndicator(modifier = Modifier.padding(top = 12.dp).size(24.dp))
            }
        }

        // 出力先切替
        val (outIcon, outLabel) = outputLabel(vm)
        // Tapping only raises the flag; the sheet itself is composed below.
        OutlinedButton(onClick = { showOutputs = true }, modifier = Modifier.padding(top = 12.dp)) {
            Icon(outIcon, null, Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text("出力先：$outLabel", maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The sheet stays composed while the flag is true, and its dismiss callback is the only
        // thing here that clears the flag.
        if (showOutputs) OutputSheet(vm = vm, onDismiss = { showOutputs = false })

        // RecordingStatus leaves composition when recording ends, which also cancels its ticking
        // effect.
        if (rec.active) RecordingStatus(rec)

        rec.error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 8.dp)) }
        // Recorder and player errors are shown separately, so both can appear at once.
        ui.playerError?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 8.dp)) }

        // ---- 詳細トラック情報カード ----
        Spacer(Modifier.height(20.dp))
        HorizontalDivider()
        Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("曲・アーティスト情報", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            // The return-to-live button appears only when a history entry is selected and a live
            // title exists to return to.
            if (ui.selectedRaw != null && ui.nowRaw != null) {
                TextButton(onClick = { vm.followLive() }) { Text("ライブ表示に戻す") }
            }
        }
        // Loading takes priority over any previous info. Otherwise the card is shown, or the hint
        // when info is null.
        if (ui.infoLoading) {
            CircularProgressIndicator(Modifier.padding(16.dp))
        } else ui.info?.let { InfoCard(it) } ?: Text(
            "曲名を受信すると、アルバム・ジャケット・歌手のプロフィールを自動で表示します。",
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(vertical = 8.dp),
        )

        // ---- オンエア履歴 ----
        Spacer(Modifier.height(20.dp))
        HorizontalDivider()
        Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("オンエア履歴", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            // Clearing is offered only when there is something to clear.
            if (history.isNotEmpty()) TextButton(onClick = { vm.clearHistory() }) { Text("履歴を削除") }
        }
        if (history.isEmpty()) {
            Text("まだ履歴はありません", style = MaterialTheme.typography.bodySmall)
        }
        // At most the first 60 entries are composed. The column is a plain scrolling Column rather
        // than a lazy list, so every shown row is composed at once.
        history.take(60).forEach { event ->
            Row(
                Modifier.fillMaxWidth().clickable { vm.showInfo(event.raw) }.padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The fixed width keeps the titles aligned whatever the clock text's length.
                Text(formatClock(event.time), modifier = Modifier.width(52.dp), style = MaterialTheme.typography.labelMedium)
                Column(Modifier.weight(1f)) {
                    Text(event.raw, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    Text(event.station, color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

@Composable
private fun RecordingStatus(rec: RecState) {
    // Holds the wall-clock time that the elapsed display is computed from; it starts at the time
    // of first composition.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The effect is keyed on rec.active and the loop tests the rec captured at launch. It
    // therefore stops through cancellation when active changes, and the relaunched effect skips
    // the loop when active is false.
    LaunchedEffect(rec.active) {
        while (rec.active) {
            now = System.currentTimeMillis()
            // Refreshing once a second is enough for a seconds-resolution display.
            delay(1000)
        }
    }
    Card(Modifier.fillMaxWidth().padding(top = 12.dp)) {
        Column(Modifier.padding(12.dp)) {
            // Elapsed seconds are (now - startedAt) / 1000 using integer division. For example, a
            // 125,400 ms difference gives 125 s, which goes to formatDuration, and the byte count
            // goes to formatSize.
            Text(
                "● 録音中  " + formatDuration((now - rec.startedAt) / 1000) + "  /  " + formatSize(rec.bytes),
                color = MaterialTheme.colorScheme.error,
                fontWeight = FontWeight.Bold,
            )
            // The title may be null until a song name arrives while recording.
            Text("曲: " + (rec.title ?: "（曲名待ち）"), style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun InfoCard(info: NowInfo) {
    // Links open through the platform URI handler rather than an in-app view.
    val uri = LocalUriHandler.current
    // Keying remember on info resets the profile text to collapsed whenever a different result
    // arrives.
    var expanded by remember(info) { mutableStateOf(false) }
    Card(Modifier.fillMaxWidth().padding(top = 8.dp)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // 曲 / アルバム / ジャケット
            info.track?.let { tr ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CoverImage(url = tr.artworkUrl, size = 72.dp)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(tr.title, fontWeight = FontWeight.Bold)
                        Text(tr.artist)
                        tr.album?.let { Text("アルバム: $it", style = MaterialTheme.typography.bodySmall) }
                        // Release date and genre are joined only when present. For example, 2020
                        // and Pop give "発売 2020 ・ Pop"; if both are null, the Text is empty.
                        Text(
                            listOfNotNull(tr.releaseDate?.let { "発売 $it" }, tr.genre).joinToString(" ・ "),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // The store button appears only when the track carries a store link.
                tr.storeUrl?.let { url ->
                    OutlinedButton(onClick = { uri.openUri(url) }) {
                        Icon(Icons.Filled.OpenInNew, null, Modifier.size(16.dp))
                        Spacer(Modifier.width(4.dp))
                        Text("購入・詳細")
                    }
                }
            }

            // 歌手プロフィール
            info.artist?.let { ar ->
                if (info.track != null) HorizontalDivider(Modifier.padding(vertical = 4.dp))
                Text(ar.name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                ar.disambiguation?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                // Only the known fields become lines, so an artist with no type, place or start
                // date adds no text block.
                val lines = buildList {
                    ar.type?.let { add("種別: $it") }
                    (ar.area ?: ar.country)?.let { add("出身/拠点: $it") }
                    // A missing end leaves the range open. For example, begin 1990 with no end
                    // shows 活動: 1990〜.
                    ar.begin?.let { add("活動: $it〜${ar.end ?: ""}") }
                }
                if (lines.isNotEmpty()) Text(lines.joinToString("\n"), style = MaterialTheme.typography.bodyMedium)
                if (ar.tags.isNotEmpty()) {
                    Text(
                        ar.tags.joinToString("  ") { "#$it" },
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
                // The extract is clipped to 5 lines until tapped, and each tap toggles the full
                // text.
                ar.wikiExtract?.let { txt ->
                    Text(
                        txt,
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = if (expanded) Int.MAX_VALUE else 5,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.clickable { expanded = !expanded },
                    )
                }
                // Each link button appears only when its URL exists, so the row may be empty.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    ar.wikiUrl?.let { w ->
                        TextButton(onClick = { uri.openUri(w) }) {
                            Icon(Icons.Filled.OpenInNew, null, Modifier.size(14.dp))
                            Spacer(Modifier.width(4.dp))
                            Text("Wikipedia")
                        }
                    }
                    ar.musicBrainzUrl?.let { m ->
                        TextButton(onClick = { uri.openUri(m) }) {
                            Icon(Icons.Filled.OpenInNew, null, Modifier.size(14.dp))
                            Spacer(Modifier.width(4.dp))
                            Text("MusicBrainz")
                        }
                    }
                }
            }

            // When lookup found neither a track nor an artist, the raw title from the parse result
            // is echoed back so the user sees what was searched.
            if (info.track == null && info.artist == null) {
                Text("「${info.parsed.raw}」の情報は見つかりませんでした", style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
