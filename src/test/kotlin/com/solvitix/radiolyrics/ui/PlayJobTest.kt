/*
 * Plays stations through MainViewModel against the Stubs and follows the live title into history
 * and the info panel, then stops and plays an HLS station. clicks reads the Jazz Sakura click
 * count from the stub directory, so the test can see that play registers exactly one click.
 */
package com.solvitix.radiolyrics.ui

import androidx.media3.common.Player
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.solvitix.radiolyrics.Stubs
import com.solvitix.radiolyrics.waitUntil
import com.solvitix.radiolyrics.withViewModel
import com.solvitix.radiolyrics.info.TitleParser
import java.net.URL
import org.json.JSONArray
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PlayJobTest {
    private fun clicks() = JSONArray(URL(Stubs.url + "/de1.api.radio-browser.info/json/stations/search?name=Jazz%20Sakura").readText())
        .getJSONObject(0).getInt("clickcount")

    @Test fun playTitlesHistoryInfoStop() = withViewModel { vm ->
        val ui = { vm.ui.value }
        waitUntil { vm.controller != null && ui().results.isNotEmpty() }
        vm.clearHistory()
        val st = ui().results.first { it.name == "Jazz Sakura FM" }
        val c0 = clicks()
        vm.play(st)
        waitUntil { ui().isPlaying && ui().nowRaw != null && clicks() == c0 + 1 }
        assertEquals(st, ui().current)
        val t1 = ui().nowRaw!!
        waitUntil { ui().nowRaw != t1 }
        val t2 = ui().nowRaw!!
        // History is newest first: the second title sits at index 0 and the first at 1.
        waitUntil { vm.history.value.map { it.raw }.let { it.indexOf(t2) == 0 && it.indexOf(t1) == 1 } }
        assertEquals(st.name, vm.history.value[0].station)
        waitUntil { ui().info?.parsed?.raw == ui().nowRaw && ui().info?.track != null }
        ui().info!!.let { i ->
            assertEquals(i.parsed.title, i.track!!.title); assertEquals(i.parsed.artist, i.track.artist)
            assertEquals(i.track.artist, i.artist!!.name)
        }
        // Selecting an older title pins the info panel to it.
        vm.showInfo(t1)
        waitUntil { ui().info?.parsed?.raw == t1 && !ui().infoLoading }
        assertEquals(TitleParser.parse(t1).title, ui().info!!.track!!.title)
        val live = ui().nowRaw
        waitUntil { ui().nowRaw != live }
        waitUntil { !ui().infoLoading }
        // The panel stays on t1 even after the live title has moved on.
        assertEquals(t1, ui().info!!.parsed.raw)
        vm.followLive()
        // followLive drops the selection, and the panel catches up with the live title.
        waitUntil { ui().selectedRaw == null && ui().info?.parsed?.raw == ui().nowRaw }
        vm.stop()
        // Stopping must take the controller all the way to idle, not just pause it.
        waitUntil { !ui().isPlaying && vm.controller!!.playbackState == Player.STATE_IDLE }
        vm.clearHistory()
        waitUntil { vm.history.value.isEmpty() }
        val hls = ui().results.first { it.hls }
        vm.play(hls)
        waitUntil { ui().isPlaying }
        assertEquals(hls, ui().current); assertNull(ui().playerError)
        vm.stop()
    }
}
