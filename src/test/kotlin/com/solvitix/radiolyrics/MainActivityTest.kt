/*
 * Smoke test that launches MainActivity against the local test server and checks that each tab
 * shows a text it is expected to show.
 */
package com.solvitix.radiolyrics

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun startsWithItsFourTabs() {
        Stubs.start()
        // PlaybackService is bound before the activity starts, so the app's connection to it
        // resolves under Robolectric.
        val sc = bindPlaybackService(ApplicationProvider.getApplicationContext<Application>())
        ActivityScenario.launch(MainActivity::class.java).use {
            // the first search, with an empty query, lists the stand-in's Japanese stations
            rule.waitUntil(20_000) { rule.onAllNodesWithText("J-POP Hits Tokyo").fetchSemanticsNodes().isNotEmpty() }
            // Each tab is opened by its label and identified by one text it shows when no station
            // is playing and there are no recordings.
            rule.onNodeWithText("再生中").performClick()
            rule.onNodeWithText("「放送局」タブから局を選ぶと再生が始まります").assertExists()
            rule.onNodeWithText("録音").performClick()
            rule.onNodeWithText("録音ライブラリ (0)").assertExists()
            rule.onNodeWithText("設定").performClick()
            rule.onNodeWithText("文字起こしエンジン").assertExists()
        }
        // Destroyed only after the scenario has closed the activity.
        sc.destroy()
    }
}
