/*
 * Builds the output-destination picker as a modal bottom sheet, plus a helper that gives the icon
 * and label of the current destination. Both read the view model's flows with lifecycle-aware
 * collection, so they recompose whenever the target, the local device list or the preferred local
 * id changes. The sheet changes no state itself: each row sends the user's choice back through
 * selectLocal, selectCast or selectDlna. Which row is marked selected comes from comparing each
 * entry's id with the current target, so at most one row in each section is marked.
 */
package com.solvitix.radiolyrics.ui

import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.Hearing
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Speaker
import androidx.compose.material.icons.filled.Usb
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.mediarouter.app.SystemOutputSwitcherDialogController
import com.solvitix.radiolyrics.output.LocalOutputs

/** 現在の出力先（アイコンと表示名）。 */
@Composable
fun outputLabel(vm: MainViewModel): Pair<ImageVector, String> {
    // Each flow is collected as Compose state, so any change to the target, devices or preference
    // recomputes the returned pair.
    val target by vm.outputTarget.collectAsStateWithLifecycle()
    val devices by vm.localOutputs.devices.collectAsStateWithLifecycle()
    val pref by vm.preferredLocal.collectAsStateWithLifecycle()
    return when (val t = target) {
        is OutputTarget.Cast -> Icons.Filled.Cast to t.name
        is OutputTarget.Dlna -> Icons.Filled.Wifi to t.device.name
        // An explicit preference wins only if its id is still among the devices; otherwise
        // Bluetooth is tried first, then wired or USB. For example, with devices PHONE, WIRED
        // "Earbuds" and BLUETOOTH "Speaker" and no preference, the label is "Speaker"; with only
        // PHONE present, both lookups miss and the phone icon with "この端末" is shown.
        OutputTarget.Local -> {
            // 明示指定がなければ Bluetooth → 有線/USB の順で選ばれる機器を表示
            val chosen = devices.firstOrNull { it.id == pref }
            val auto =
                devices.firstOrNull { it.kind == LocalOutputs.Kind.BLUETOOTH }
                    ?: devices.firstOrNull { it.kind == LocalOutputs.Kind.WIRED || it.kind == LocalOutputs.Kind.USB }
            val d = chosen ?: auto
            if (d == null) Icons.Filled.PhoneAndroid to "この端末"
            else iconOf(d.kind) to d.name
        }
    }
}

/**
 * The when is an expression with no else branch, so every Kind value needs its own branch here for
 * this to compile.
 */
private fun iconOf(k: LocalOutputs.Kind) = when (k) {
    LocalOutputs.Kind.PHONE -> Icons.Filled.PhoneAndroid
    LocalOutputs.Kind.WIRED -> Icons.Filled.Headphones
    LocalOutputs.Kind.USB -> Icons.Filled.Usb
    LocalOutputs.Kind.BLUETOOTH -> Icons.Filled.Bluetooth
    LocalOutputs.Kind.HEARING_AID -> Icons.Filled.Hearing
}

/**
 * 出力先選択シート：この端末／Bluetooth・Cast・DLNAを切り替える。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OutputSheet(vm: MainViewModel, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Skipping the partially expanded state makes the sheet open straight to full height, which
    // suits its long scrolling content.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    val target by vm.outputTarget.collectAsStateWithLifecycle()
    val devices by vm.localOutputs.devices.collectAsStateWithLifecycle()
    val pref by vm.preferredLocal.collectAsStateWithLifecycle()
    val castRoutes by vm.cast.routes.collectAsStateWithLifecycle()
    val dlna by vm.dlnaDevices.collectAsStateWithLifecycle()
    val searching by vm.dlnaSearching.collectAsStateWithLifecycle()
    val volume = vm.remoteVolume.collectAsStateWithLifecycle()
    val ui by vm.ui.collectAsStateWithLifecycle()

    // The Unit key runs openOutputs once each time the sheet enters composition, and reopening the
    // sheet runs it again. Closing the sheet closes the outputs (Cast discovery stops).
    DisposableEffect(Unit) {
        vm.openOutputs()
        OutputSheetDisposeResult(vm)
    }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = state) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 16.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text("出力先を選ぶ", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)

            // 外部出力中：出力先名と音量
            if (target !is OutputTarget.Local) {
                // Only Cast or DLNA can reach this branch, so the empty-string fallback is just
                // there to make the when exhaustive.
                val name = when (val t = target) {
                    is OutputTarget.Cast -> t.name
                    is OutputTarget.Dlna -> t.device.name
                    else -> ""
                }
                Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)) {
                    OutputSheetColumnContent(name, vm, volume)
                }
            }

            // ───── この端末・Bluetooth ─────
            SectionTitle("この端末・Bluetooth")
            // "自動" counts as selected only while playing locally with no preferred id. During Cast
            // or DLNA output, no row in this section is selected.
            val autoSelected = target is OutputTarget.Local && pref == null
            OptionRow(Icons.Filled.Speaker, "自動", "Bluetooth機器が接続されていればそちらから再生", autoSelected) {
                vm.selectLocal(null)
            }
            for (d in devices) {
                val selected = target is OutputTarget.Local && pref == d.id
                // Selecting a device stores its id as the preference. outputLabel then shows that
                // device for as long as it stays in the device list.
                OptionRow(iconOf(d.kind), d.name, d.kind.label, selected) { vm.selectLocal(d.id) }
            }
            // Bluetoothの接続・ペアリングはOSの設定画面で行う
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The new-task flag lets the settings screen start even when the composition's
                // context is not an Activity.
                OutlinedButton(onClick = {
                    context.startActivity(
                        Intent(Settings.ACTION_BLUETOOTH_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }) { bluetoothSettingsLabel() }

                // Android 14+：端末の出力先スイッチャを表示
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    // Any Throwable from showing the system switcher is swallowed, so tapping this
                    // button can never crash the sheet. It simply does nothing when the dialog is
                    // unavailable.
                    OutlinedButton(onClick = {
                        try {
                            SystemOutputSwitcherDialogController.showDialog(context)
                        } catch (e: Throwable) {
                            // 表示できない場合は無視
                        }
                    }) { outputSwitcherLabel() }
                }
            }

            HorizontalDivider(Modifier.padding(vertical = 6.dp))

            // ───── Wi-Fiスピーカー（Google Cast / DLNA） ─────
            SectionTitle("Wi-Fiスピーカー（Chromecast / Google Cast）")
            // There are three states: Cast unsupported, a searching indicator shown for as long as
            // no routes have arrived, and the route list. An empty list is always treated as
            // "still searching", never as "none found".
            if (!vm.cast.available) {
                Text(
                    "この端末では Google Cast を利用できません（Google Play 開発者サービスが必要です）。",
                    style = MaterialTheme.typography.bodySmall,
                )
            } else if (castRoutes.isEmpty()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                    Text("同じWi-Fi内のCast機器を探しています…", style = MaterialTheme.typography.bodySmall)
                }
            } else {
                for (r in castRoutes) {
                    // A blank description falls back to a generic subtitle, so every row has a
                    // second line.
                    val s = r.description.ifBlank { "Google Cast" }
                    // The safe cast gives null when the target is not Cast, so no Cast row is
                    // selected during local or DLNA output.
                    val selected = (target as? OutputTarget.Cast)?.routeId == r.id
                    OptionRow(Icons.Filled.Cast, r.name, s, selected) { vm.selectCast(r) }
                }
            }

            HorizontalDivider(Modifier.padding(vertical = 6.dp))

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Wi-Fiスピーカー（DLNA / UPnP）",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.weight(1f),
                )
                // While a search runs, the spinner replaces the refresh button, so a second search
                // cannot be started from the sheet.
                if (searching) {
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                } else {
                    IconButton(onClick = { vm.searchDlna() }) { refreshIcon() }
                }
            }
            // The not-found hint appears only after a search has finished with no devices. It
            // stays hidden during a search and whenever any device is listed.
            if (!searching && dlna.isEmpty()) {
                Text(
                    "見つかりませんでした。スピーカーの電源と、スマホと同じWi-Fiに接続されているかをご確認ください。",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            for (d in dlna) {
                val s = d.model.ifBlank { "DLNA / UPnP" }
                // The device id is compared, not the device object, so an entry found again by a
                // later search still matches the active target.
                val selected = (target as? OutputTarget.Dlna)?.device?.id == d.id
                OptionRow(Icons.Filled.Wifi, d.name, s, selected) { vm.selectDlna(d) }
            }

            HorizontalDivider(Modifier.padding(vertical = 6.dp))
            // When ui.current is null, a hint asks the user to start a station first before
            // choosing a Wi-Fi speaker.
            if (ui.current == null) {
                Text(
                    "※ Wi-Fiスピーカーへは、放送局を再生してから切り替えてください。",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            Text(
                "※ Wi-Fiスピーカーでは、スピーカー自身がラジオ局の配信を受信して再生します。\n" +
                    "※ 録音（.rlk）は流出防止のため、この端末・Bluetooth・有線でのみ再生できます。",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.outline,
            )
        }
    }
}

/**
 * Shared heading style for the sections. The DLNA heading is built inline instead, because it
 * needs a trailing search control.
 */
@Composable
private fun SectionTitle(text: String) =
    Text(text, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall)

/**
 * The whole row and its radio button both call the same onClick, so a tap anywhere selects the
 * option. Being selected also makes the title bold.
 */
@Composable
private fun OptionRow(
    icon: ImageVector,
    title: String,
    sub: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = onClick)
        // The icon has a null content description, because the title text next to it already names
        // the option.
        Icon(icon, null, Modifier.size(22.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(title, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
            Text(sub, color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun bluetoothSettingsLabel() = Text("Bluetooth設定")

@Composable
private fun outputSwitcherLabel() = Text("出力先スイッチャ")

@Composable
private fun refreshIcon() = Icon(Icons.Filled.Refresh, "再検索")
