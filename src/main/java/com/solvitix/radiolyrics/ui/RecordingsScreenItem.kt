package com.solvitix.radiolyrics.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.solvitix.radiolyrics.record.RecordingStore

/**
 * Header block of the recordings list. It reads recs.value during composition, so the count in the
 * title updates whenever the list changes.
 */
internal class RecordingsScreenItem(private val vm: MainViewModel, private val importer: ManagedActivityResultLauncher<Array<String>, Uri?>, private val recs: State<List<RecordingStore.Recording>>) : @Composable (LazyItemScope.() -> Unit) {
    @Composable
    override fun invoke(item: LazyItemScope) {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "録音ライブラリ (${recs.value.size})",
                Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium
            )
            TextButton(
                onClick = { importer.launch(arrayOf("*/*")) },
                content = `ComposableSingletons$RecordingsScreenKt`.`lambda-1`
            )
            TextButton(
                onClick = remember(vm) { RecordingsScreenInner2(vm) },
                content = `ComposableSingletons$RecordingsScreenKt`.`lambda-2`
            )
        }
        Text(
            "🔒 録音は Radio Link 専用の暗号化形式（.rlk）で保存されます。共有したファイルは他のプレイヤーでは再生できず、Radio Link に取り込んだ場合のみ再生できます。",
            style = MaterialTheme.typography.bodySmall
        )
        Text(
            "保存先: ${vm.recordingsDir}",
            color = MaterialTheme.colorScheme.outline,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
