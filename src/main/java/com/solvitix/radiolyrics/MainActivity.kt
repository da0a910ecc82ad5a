/*
 * Hosts the app's single Compose screen: the activity gets a MainViewModel and renders MainTabs
 * inside MaterialTheme. MainTabs keeps the selected tab index in saveable state, collects the view
 * model's ui state and turns each one-shot message into a snackbar. The bottom bar is built from
 * TABS, and each list index matches a branch of the when that picks the screen, so the list and
 * the branches must change together. The stations and recordings screens jump to the now-playing
 * tab through their callbacks.
 */
package com.solvitix.radiolyrics

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.solvitix.radiolyrics.ui.MainViewModel
import com.solvitix.radiolyrics.ui.NowPlayingScreen
import com.solvitix.radiolyrics.ui.RecordingsScreen
import com.solvitix.radiolyrics.ui.SettingsScreen
import com.solvitix.radiolyrics.ui.StationsScreen
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * The viewModels() delegate scopes the model to this activity, so after a configuration change
     * MainTabs gets the same instance and its state.
     */
    private val vm: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MaterialTheme { MainTabs(vm) } }
    }
}

/**
 * List order is the tab number: indexes 0, 1 and 2 match the when branches in MainTabs, and index
 * 3 reaches its else branch.
 */
private val TABS = listOf(
    "放送局" to Icons.Filled.Radio, "再生中" to Icons.Filled.PlayCircle,
    "録音" to Icons.Filled.LibraryMusic, "設定" to Icons.Filled.Settings,
)

@Composable
private fun MainTabs(vm: MainViewModel) {
    // rememberSaveable keeps the chosen tab across activity recreation; 0 selects the first entry
    // of TABS.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    val ui by vm.ui.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // 一件きりのメッセージ枠：受け取ったらすぐ空け、表示はスナックバーの順番待ちに任せる
    LaunchedEffect(ui.message) {
        // Clearing the message changes the effect's key, which cancels this effect's coroutine, so
        // the snackbar is launched in the outer scope to keep it on screen.
        ui.message?.let { m -> vm.consumeMessage(); scope.launch { snackbar.showSnackbar(m) } }
    }
    Scaffold(
        snackbarHost = { SnackbarHost(snackbar) },
        bottomBar = {
            NavigationBar {
                TABS.forEachIndexed { i, (label, icon) ->
                    NavigationBarItem(selected = tab == i, onClick = { tab = i }, icon = { Icon(icon, null) }, label = { Text(label) })
                }
            }
        },
    ) { pad ->
        Box(Modifier.padding(pad)) {
            // Any index above 2 falls to else and shows settings.
            when (tab) {
                // Starting playback sets tab 1, so the user lands on the now-playing screen.
                0 -> StationsScreen(vm, onPlay = { tab = 1 })
                1 -> NowPlayingScreen(vm)
                2 -> RecordingsScreen(vm, onPlayed = { tab = 1 })
                else -> SettingsScreen(vm)
            }
        }
    }
}
