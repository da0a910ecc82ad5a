/*
 * Checks that song history is kept newest first, drops an entry equal to the newest one, holds at
 * most 300 entries and can be cleared.
 */
package com.solvitix.radiolyrics.data

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppPrefsHistoryTest {
    @Test fun newestFirstNoRepeatOf300() = runBlocking {
        val p = AppPrefs(ApplicationProvider.getApplicationContext())
        p.clearHistory()
        suspend fun add(raw: String) = p.addHistory(SongEvent(1, "FM", raw))
        suspend fun raws() = p.history.first().map { it.raw }
        // a, b, b, a is stored as a, b, a. The second b repeats the newest entry and is dropped,
        // while the last a is not adjacent to the first and is kept.
        add("a"); add("b"); add("b"); add("a")
        assertEquals(listOf("a", "b", "a"), raws())
        // This would give 308 entries, so the oldest eight are dropped, leaving s304 first down to
        // s5 last.
        for (i in 0 until 305) add("s$i")
        raws().let { assertEquals(300, it.size); assertEquals("s304", it[0]); assertEquals("s5", it[299]) }
        p.clearHistory()
        assertEquals(emptyList<String>(), raws())
    }
}
