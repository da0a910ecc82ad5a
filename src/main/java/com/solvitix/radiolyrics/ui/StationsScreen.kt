/*
 * Compose tab that lists radio stations from MainViewModel's ui and favorites flows, collected
 * with the lifecycle. A single LazyColumn holds a search header, a favorites section shown only
 * when favorites exist, and the search results. Both lists render through the same row lambda,
 * which sets the star by uuid; tapping a station plays it and then calls onPlay. The search text
 * lives in local state and reaches the view model only through the search icon, the keyboard's
 * search action or the region switch. A dialog opened by the add button passes a name and a stream
 * URL to addCustomStation.
 */
package com.solvitix.radiolyrics.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.solvitix.radiolyrics.data.Station

/** 放送局タブ：検索（日本／世界）・お気に入り・URLで追加。局をタップすると再生 */
@Composable
fun StationsScreen(vm: MainViewModel, onPlay: () -> Unit) {
    val ui by vm.ui.collectAsStateWithLifecycle()
    val favs by vm.favorites.collectAsStateWithLifecycle()
    // Seeded once from ui.query; later changes to ui.query do not overwrite what the user is
    // typing.
    var q by remember { mutableStateOf(ui.query) }
    var adding by remember { mutableStateOf(false) }
    // Each row finds its favorite state by a linear scan of favs, so a station in both lists shows
    // the same star in each. play is requested before onPlay runs.
    val row: @Composable (Station) -> Unit = { st ->
        StationRow(st, favs.any { it.uuid == st.uuid }, onClick = { vm.play(st); onPlay() }, onStar = { vm.toggleFavorite(st) })
    }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp)) {
        item {
            // Editing changes only q; nothing is searched until the icon is tapped or the
            // keyboard's search action fires.
            OutlinedTextField(
                value = q, onValueChange = { q = it },
                label = { Text("局名で検索") }, singleLine = true,
                trailingIcon = { IconButton(onClick = { vm.search(q) }) { Icon(Icons.Filled.Search, "検索") } },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { vm.search(q) }),
                modifier = Modifier.fillMaxWidth(),
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("世界中の局を検索", Modifier.weight(1f))
                // Flipping the switch reruns the search with the current text, so the results
                // follow the new scope at once.
                Switch(checked = ui.global, onCheckedChange = { vm.setGlobal(it); vm.search(q) })
                TextButton(onClick = { adding = true }) { Icon(Icons.Filled.Add, null); Text("URLで追加") }
            }
        }
        // A favorite that is also a search result appears in both sections.
        if (favs.isNotEmpty()) {
            item { Text("お気に入り", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(vertical = 8.dp)) }
            items(favs) { row(it) }
        }
        item {
            Text(if (ui.global) "検索結果（世界）" else "検索結果（日本）", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(vertical = 8.dp))
            if (ui.searching) LinearProgressIndicator(Modifier.fillMaxWidth())
            ui.searchError?.let { Text("検索に失敗しました: $it", color = MaterialTheme.colorScheme.error) }
            // The empty note appears only after a search finished without error and found nothing,
            // so it never shows alongside the progress bar or the error.
            if (!ui.searching && ui.searchError == null && ui.results.isEmpty()) Text("該当する局はありません")
        }
        items(ui.results) { row(it) }
    }

    // name and url are remembered inside this branch, so they leave composition when the dialog
    // closes and start empty each time it reopens.
    if (adding) {
        var name by remember { mutableStateOf("") }
        var url by remember { mutableStateOf("") }
        // Confirm passes the text exactly as typed and closes the dialog, whatever
        // addCustomStation does with the input.
        AlertDialog(
            onDismissRequest = { adding = false },
            confirmButton = { TextButton(onClick = { vm.addCustomStation(name, url); adding = false }) { Text("追加") } },
            dismissButton = { TextButton(onClick = { adding = false }) { Text("キャンセル") } },
            title = { Text("URLで局を追加") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(name, { name = it }, label = { Text("局名（省略可）") }, singleLine = true)
                    OutlinedTextField(url, { url = it }, label = { Text("ストリームURL（http〜）") }, singleLine = true)
                }
            },
        )
    }
}

/**
 * The whole row plays the station, while the star button is a separate click target that toggles
 * the favorite.
 */
@Composable
private fun StationRow(st: Station, fav: Boolean, onClick: () -> Unit, onStar: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        CoverImage(url = st.favicon, size = 48.dp)
        Spacer(Modifier.width(12.dp))
        // weight(1f) takes the width left after the icon, so long names are ellipsized and the
        // star stays at the end.
        Column(Modifier.weight(1f)) {
            Text(st.name, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Example: country "JP", codec "MP3" and hls true give "JP ・ MP3 ・ HLS". A blank
            // country with codec "AAC" and hls false gives just "AAC".
            Text(
                listOf(st.country, st.codec, if (st.hls) "HLS" else "").filter { it.isNotBlank() }.joinToString(" ・ "),
                color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall,
            )
        }
        IconButton(onClick = onStar) {
            // The content description names the action a tap would take, not the current state.
            Icon(if (fav) Icons.Filled.Star else Icons.Filled.StarBorder, if (fav) "お気に入りから外す" else "お気に入りに追加")
        }
    }
}
