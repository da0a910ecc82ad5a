/*
 * Tests how ArtistInfoRepository picks an iTunes match, its artist lookup with Wikipedia
 * fallbacks, and that lookup caches what it found but not what failed. Most cases run against the
 * local test server. The cache checks then point the hosts at an address where nothing answers, to
 * show which results come from memory.
 */
package com.solvitix.radiolyrics.info

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.solvitix.radiolyrics.Stubs
import com.solvitix.radiolyrics.withServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ArtistInfoRepositoryTest {
    private val repo = ArtistInfoRepository

    @Test fun bestTrackMatchElseFirst() {
        // Every request gets the same two results, so only the choice between them is tested.
        withServer({ """{"results":[{"artistName":"Other","trackName":"T"},{"artistName":"Clara Voss Quartet","trackName":"T"}]}""" }) { base ->
            Stubs.at(base) {
                // The artist is matched loosely. Lower case input and a name with an extra member
                // both pick the Quartet, and a name matching neither falls back to the first
                // result.
                for ((a, want) in listOf("clara voss" to "Clara Voss Quartet", "Clara Voss Quartet & X" to "Clara Voss Quartet", "Nobody" to "Other"))
                    assertEquals(want, repo.searchItunes(ParsedTitle("", a, "T"))!!.artist)
            }
        }
    }

    @Test fun artistScoreFloorWikiFallbacks() {
        Stubs.start()
        repo.lookupArtist("星野トリオ")!!.run {
            assertEquals(listOf("グループ", "JP", "2008", listOf("jazz", "piano trio")), listOf(type, country, begin, tags))
            assertTrue(musicBrainzUrl!!.startsWith("https://musicbrainz.org/artist/") && wikiExtract!!.startsWith("星野トリオ（"))
        }
        // This name must give no artist at all.
        assertNull(repo.lookupArtist("森健太 & ナイトオウルズ"))
        // The page link uses the mobile English Wikipedia host.
        assertEquals("https://en.m.wikipedia.org/wiki/Midnight_Harbor", repo.lookupArtist("Midnight Harbor")!!.wikiUrl)
        repo.lookupArtist("Polaris")!!.run {
            assertEquals("Japanese rock band", disambiguation)
            assertTrue(wikiExtract!!.startsWith("Polaris is a Japanese rock band"))
        }
    }

    @Test fun cachesFoundResultsOnly() = runBlocking {
        Stubs.start()
        // No server answers here, so any result found while pointed at this address came from the
        // cache.
        val dead = "http://127.0.0.1:1"
        val found = repo.lookup("Clara Voss - Quiet Rain")
        found.track!!.run {
            assertEquals(listOf("Quiet Rain", "Nocturnes", "2014-02-21", "ボーカル"), listOf(title, album, releaseDate, genre))
            assertTrue(storeUrl!!.startsWith("https://music.apple.com/") && artworkUrl!!.endsWith("600x600bb.png"))
        }
        Stubs.at(dead) {
            runBlocking {
                // The very same object comes back, so this lookup never touched the network.
                assertSame(found, repo.lookup("Clara Voss - Quiet Rain"))
                // A new track by the cached artist gets no track but does get the cached artist,
                // so artists are cached separately from tracks.
                repo.lookup("Clara Voss - Spree Nocturne").run { assertNull(track); assertEquals(found.artist, artist) }
                repo.lookup("Grey Lanterns - Paper Moon").run { assertNull(track); assertNull(artist) }
            }
        }
        // Back on the working server both parts are found, so the failed lookup above was not
        // cached.
        repo.lookup("Grey Lanterns - Paper Moon").run { assertNotNull(track); assertNotNull(artist) }
    }
}
