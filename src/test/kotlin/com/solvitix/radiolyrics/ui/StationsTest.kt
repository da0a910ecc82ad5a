/*
 * Tests station search, favourites and adding stations by URL against the Stubs, with favourites
 * emptied before each test. restart makes a fresh MainViewModel in a new ViewModelStore, clearing
 * the old one first. So any state read afterwards must come from saved preferences, as at a new
 * app start. The search test drives MainActivity's Compose UI; the other tests call the view model
 * directly.
 */
package com.solvitix.radiolyrics.ui

import android.app.Application
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.solvitix.radiolyrics.*
import com.solvitix.radiolyrics.data.AppPrefs
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StationsTest {
    /**
     * An empty rule: ActivityScenario launches the activity inside the test, and the rule only
     * finds its nodes.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val sc = bindPlaybackService(app)
    private var store: ViewModelStore? = null

    @Before fun up() { Stubs.start(); runBlocking { AppPrefs(app).setFavorites(emptyList()) } }
    @After fun down() { store?.clear(); sc.destroy() }

    /** a new MainViewModel, as at the app's next start */
    private fun restart(): MainViewModel {
        // Clearing the old store first ends the previous view model before its successor is made.
        store?.clear(); store = ViewModelStore()
        return ViewModelProvider(store!!, ViewModelProvider.AndroidViewModelFactory.getInstance(app))[MainViewModel::class.java]
    }
    /**
     * True if any node shows exactly this text.
     */
    private fun shown(t: String) = rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty()

    @Test fun searchesJapanThenWorld() = ActivityScenario.launch(MainActivity::class.java).use {
        // The opening list includes J-POP Hits Tokyo.
        rule.waitUntil(20_000) { shown("J-POP Hits Tokyo") }
        rule.onNode(hasSetTextAction()).performTextInput("jazz")
        rule.onNodeWithContentDescription("検索").performClick()
        rule.waitUntil(20_000) { !shown("J-POP Hits Tokyo") }
        // Only the first two jazz stations are expected in the first results.
        assertEquals(listOf(true, true, false, false, false), listOf("Jazz Sakura FM", "Tokyo Jazz Lounge",
            "Nagoya Night Jazz", "Smooth Jazz Berlin", "New York Jazz Club").map(::shown))
        // The only toggleable node switches the search to the world.
        rule.onNode(isToggleable()).performClick()
        rule.waitUntil(20_000) { shown("New York Jazz Club") }
        // The world results keep Jazz Sakura FM, add Smooth Jazz Berlin and their heading, and
        // still leave out J-POP Hits Tokyo.
        assertEquals(listOf(true, true, true, false), listOf("Smooth Jazz Berlin", "Jazz Sakura FM", "検索結果（世界）", "J-POP Hits Tokyo").map(::shown))
    }

    @Test fun starKeepsAFavouriteAcrossRestart() {
        var vm = restart()
        waitUntil { vm.ui.value.results.isNotEmpty() }
        val st = vm.ui.value.results[0]
        vm.toggleFavorite(st)
        waitUntil { vm.favorites.value == listOf(st) }
        vm = restart()
        // A fresh view model reads the favourite back from saved preferences.
        waitUntil { vm.favorites.value == listOf(st) }
        vm.toggleFavorite(st)
        waitUntil { vm.favorites.value.isEmpty() }
    }

    @Test fun addsAStationByUrlAndRefusesOneWithoutHttp() {
        val vm = restart()
        val url = "${Stubs.url}/stream/jpop-tokyo"
        vm.addCustomStation("マイ局", url)
        waitUntil { vm.favorites.value.map { it.name to it.url } == listOf("マイ局" to url) }
        assertEquals("お気に入りに追加しました", vm.ui.value.message)
        // An ftp URL is refused with the http/https message, and the list keeps its one entry.
        vm.addCustomStation("x", "ftp://radio.example/live")
        waitUntil { vm.ui.value.message == "http:// または https:// で始まるURLを入力してください" }
        assertEquals(1, vm.favorites.value.size)
    }

    @Test fun addByUrlRules() {
        val vm = restart()
        fun add(name: String, url: String, n: Int) { vm.addCustomStation(name, url); waitUntil { vm.favorites.value.size == n && vm.favorites.value.last().url == url } }
        // A blank name falls back to the URL's host; this .m3u8 URL comes out as HLS while the
        // plain stream below does not.
        add(" ", "https://hls.example.jp/live/index.m3u8", 1)
        add(" Night FM ", "http://radio.example.com/stream", 2)
        assertEquals(listOf("hls.example.jp" to true, "Night FM" to false), vm.favorites.value.map { it.name to it.hls })
        // The same URL again keeps the count at 2: the old entry is removed and the new name comes
        // last.
        add("Again", "https://hls.example.jp/live/index.m3u8", 2)
        assertEquals(listOf("Night FM", "Again"), vm.favorites.value.map { it.name })
    }
}
