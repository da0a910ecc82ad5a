/*
 * Tests RadioBrowserApi.search against local servers: failover between hosts, the error when every
 * host fails, and how the station list is filtered.
 */
package com.solvitix.radiolyrics.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.solvitix.radiolyrics.Stubs
import com.solvitix.radiolyrics.withServer
import java.io.IOException
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RadioBrowserApiTest {
    /**
     * Points the app's hosts at base for the call. The server sees each host as the first path
     * segment, as the path checked below shows.
     */
    private fun search(base: String, name: String = "jazz", cc: String? = "JP"): List<Station> =
        Stubs.at(base) { runBlocking { RadioBrowserApi.search(name, cc) } }

    @Test fun triesTheNextHostWhenOneFailsAndRethrowsWhenAllFail() {
        // Starts a fresh server on a free port and tells it to fail the de1 host, so the result
        // must come from another host.
        val base = Stubs.start(ServerSocket(0).use { it.localPort }, "--down", "de1.api.radio-browser.info")
        assertEquals(listOf("Jazz Sakura FM", "Tokyo Jazz Lounge"), search(base).map { it.name })
        // Nothing answers at that address, so every host fails and the IOException reaches the
        // caller.
        assertThrows(IOException::class.java) { search("http://127.0.0.1:1") }
    }

    @Test fun dropsEntriesWithoutUrlOrUuidAndKeepsTheFirstOfEachUuid() {
        // a takes url_resolved over url. The second a is a duplicate and is dropped. b has an
        // empty url and C has no uuid, so both are dropped. d turns hls 1 into true and
        // countrycode into country.
        val json = """[{"stationuuid":"a","name":"A","url_resolved":"http://x/a","url":"http://x/old"},
            {"stationuuid":"a","name":"A2","url":"http://x/a2"},{"stationuuid":"b","name":"B","url":""},
            {"name":"C","url":"http://x/c"},{"stationuuid":"d","name":"D","url":"http://x/d","hls":1,"countrycode":"DE"}]"""
        // de1 answers no JSON, so the list comes from de2
        withServer({ if (it == "/de2.api.radio-browser.info/json/stations/search") json else "busy" }) { base ->
            assertEquals(listOf(Station("a", "A", "http://x/a"), Station("d", "D", "http://x/d", country = "DE", hls = true)),
                search(base, "", null))
        }
    }
}
