package com.solvitix.radiolyrics.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.solvitix.radiolyrics.Stubs
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RadioBrowserApiTest {
    private fun search(base: String, name: String = "jazz", cc: String? = "JP"): List<Station> {
        val old = System.getProperty("radiolyrics.stub")
        System.setProperty("radiolyrics.stub", base)
        try { return runBlocking { RadioBrowserApi.search(name, cc) } } finally { System.setProperty("radiolyrics.stub", old) }
    }

    @Test fun triesTheNextHostWhenOneFailsAndRethrowsWhenAllFail() {
        val base = Stubs.start(ServerSocket(0).use { it.localPort }, "--down", "de1.api.radio-browser.info")
        assertEquals(listOf("Jazz Sakura FM", "Tokyo Jazz Lounge"), search(base).map { it.name })
        assertThrows(IOException::class.java) { search("http://127.0.0.1:1") }
    }

    @Test fun dropsEntriesWithoutUrlOrUuidAndKeepsTheFirstOfEachUuid() {
        val json = """[{"stationuuid":"a","name":"A","url_resolved":"http://x/a","url":"http://x/old"},
            {"stationuuid":"a","name":"A2","url":"http://x/a2"},{"stationuuid":"b","name":"B","url":""},
            {"name":"C","url":"http://x/c"},{"stationuuid":"d","name":"D","url":"http://x/d","hls":1,"countrycode":"DE"}]"""
        val srv = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // de1 answers no JSON, so the list comes from de2
        srv.createContext("/") { ex ->
            val b = (if (ex.requestURI.path == "/de2.api.radio-browser.info/json/stations/search") json else "busy").toByteArray()
            ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) }
        }
        srv.start()
        try {
            assertEquals(listOf(Station("a", "A", "http://x/a"), Station("d", "D", "http://x/d", country = "DE", hls = true)),
                search("http://127.0.0.1:${srv.address.port}", "", null))
        } finally { srv.stop(0) }
    }
}
