/*
 * Renders an output sheet body for a remote playback target: a bold heading with the target name,
 * a note that this device keeps receiving muted, an optional volume row and a disconnect button.
 * Slider drags stay local, and only the release sends the level to vm.setRemoteVolume.
 */
package com.solvitix.radiolyrics.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Speaker
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun ColumnScope.OutputSheetColumnContent(
    name: String,
    vm: MainViewModel,
    volume: State<Int?>,
) {
    Column(Modifier.padding(12.dp)) {
        Text("「$name」で再生中", fontWeight = FontWeight.Bold)
        Text(
            "曲名・歌手情報の取得と録音のため、この端末は音を消して受信を続けます。",
            style = MaterialTheme.typography.bodySmall,
        )
        // Reading volume.value here makes a new remote volume recompose this block; null hides the
        // whole volume row.
        val vol = volume.value
        if (vol != null) {
            // Keyed on vol, so an incoming remote value such as 40 replaces a local 55, while
            // drags keep the user's position.
            var local by remember(vol) { mutableFloatStateOf(vol.toFloat()) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Speaker, null, Modifier.size(20.dp))
                // One setRemoteVolume call per gesture; toInt truncates, so 57.8 is sent as 57.
                Slider(
                    local, { local = it }, Modifier.weight(1f).padding(horizontal = 8.dp),
                    valueRange = 0f..100f,
                    onValueChangeFinished = { vm.setRemoteVolume(local.toInt()) })
                Text(local.toInt().toString(), Modifier.width(28.dp))
            }
        }
        TextButton(onClick = { vm.disconnectRemote() }) {
            Text("このデバイスだけで聴く（リモート切断）")
        }
    }
}
