/*
 * Walks MainActivity through its four tabs against the local test server. For each tab it prints
 * every text exposed in the semantics tree and saves a PNG of the window. The screen size comes
 * from the Config qualifiers, so every image has the same size. Files go under
 * build/app/target/screens in the project root that Stubs finds.
 */
package com.solvitix.radiolyrics

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties as P
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The start (README): MainActivity against the stand-ins; prints each tab's texts and saves a PNG of it. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class Start {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        println("stand-ins: " + Stubs.start())
        val dir = File(Stubs.root, "build/app/target/screens").apply { mkdirs() }
        val sc = bindPlaybackService(ApplicationProvider.getApplicationContext<Application>())
        ActivityScenario.launch(MainActivity::class.java).use { s ->
            // the first search, with an empty query, lists the stand-in's Japanese stations
            rule.waitUntil(20_000) { rule.onAllNodesWithText("J-POP Hits Tokyo").fetchSemanticsNodes().isNotEmpty() }
            // Pairs each tab label with the file name its screenshot gets.
            listOf("放送局" to "stations", "再生中" to "playing", "録音" to "recordings", "設定" to "settings").forEach { (tab, name) ->
                rule.onNodeWithText(tab).performClick()
                // Lets the click's recomposition finish before the texts are read and the window
                // is drawn.
                rule.waitForIdle()
                println("== $tab")
                // Every root is walked, so content in separate windows, such as dialogs, is
                // printed too.
                rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { texts(it) }
                // onActivity runs on the main thread, where the view can be drawn. The bitmap
                // takes the decor view's laid-out size.
                s.onActivity { a ->
                    val v = a.window.decorView
                    val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                    v.draw(Canvas(bmp))
                    // PNG is lossless, so the quality argument of 100 has no effect.
                    File(dir, "$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
            }
        }
        sc.destroy()
    }

    /**
     * Walks the semantics tree depth-first. Each node's content descriptions, texts and editable
     * text are joined with " | " on one line; blank values are dropped and nodes with nothing left
     * are skipped.
     */
    private fun texts(n: SemanticsNode) {
        val c = n.config
        val t = (c.getOrNull(P.ContentDescription).orEmpty() + c.getOrNull(P.Text).orEmpty().map { it.text } +
            listOfNotNull(c.getOrNull(P.EditableText)?.text)).filter { it.isNotBlank() }
        if (t.isNotEmpty()) println("  " + t.joinToString(" | "))
        n.children.forEach { texts(it) }
    }
}
