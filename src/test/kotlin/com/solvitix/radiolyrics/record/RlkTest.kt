/*
 * Checks Rlk's encrypted container. Writer output is read back through readInfo, readMeta,
 * openAudio and MediaSource. Other tests read at random offsets across an AES-CTR counter wrap,
 * and check that altered headers and foreign files are refused. Every file comes from write, which
 * stores the same seeded 5000 bytes as AAC.
 */
package com.solvitix.radiolyrics.record

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.random.Random
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RlkTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Seed 7 keeps the 5000 bytes the same on every run.
     */
    private val data = Random(7).nextBytes(5000)

    /**
     * Writes in pieces of 1, 2998 and 2001 bytes (5000 in total). The splits at 1 and 2999 are not
     * 16-byte aligned, so Writer must keep the cipher stream going across uneven writes.
     */
    private fun write(meta: JSONObject?) = tmp.newFile().also { f ->
        Rlk.Writer(f, Rlk.Codec.AAC).apply { write(data, 0, 1); write(data, 1, 2998); write(data, 2999, 2001); finish(meta); close() }
    }
    /**
     * Reads through a 333-byte buffer, another size not aligned to 16.
     */
    private fun audio(f: File) = ByteArrayOutputStream().also { o -> Rlk.openAudio(f).use { it.copyTo(o, 333) } }.toByteArray()
    /**
     * Keeps only as many bytes as readAt reports; -1 at the end becomes an empty array.
     */
    private fun readAt(s: Rlk.MediaSource, p: Long, n: Int) = ByteArray(n).let { b -> b.copyOf(s.readAt(p, b, 0, n).coerceAtLeast(0)) }
    private fun patch(f: File, at: Long, b: ByteArray) = RandomAccessFile(f, "rw").use { it.seek(at); it.write(b) }

    @Test fun roundTripWithAndWithoutMeta() {
        for (meta in listOf(JSONObject().put("title", "曲").put("cues", 3), null)) {
            val f = write(meta)
            val i = Rlk.readInfo(f)
            assertEquals(Rlk.Codec.AAC, i.codec); assertEquals(5000L, i.audioLength)
            // A null meta must read back as null.
            assertEquals(meta?.toString(), Rlk.readMeta(f, i)?.toString())
            assertArrayEquals(data, audio(f))
            Rlk.MediaSource(f).use { s ->
                assertEquals(5000L, s.size)
                // Asking for 100 bytes starting 10 before the end yields just those 10.
                assertArrayEquals(data.copyOfRange(4990, 5000), readAt(s, 4990, 100))
                assertEquals(-1, s.readAt(5000, ByteArray(8), 0, 8))
            }
        }
    }

    /** Counter FF..FF F0 + block index carries through all 16 bytes and wraps, from any offset, sequential or not. */
    @Test fun readsAtAnyOffsetAcrossTheCounterCarry() {
        val f = write(JSONObject().put("t", 1))
        // Block index 15 takes the counter to all FF. Index 16 (byte 256) carries into a wrap to
        // all zeros, well inside the 5000 bytes.
        val iv = ByteArray(16) { -1 }.also { it[15] = 0xF0.toByte() }
        val c = Cipher.getInstance("AES/CTR/NoPadding").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(Rlk.readInfo(f).fileKey, "AES"), IvParameterSpec(iv)) }
        // Overwrites the bytes from 68 with this IV and those from 128 with data encrypted under
        // it. The reads below only match if Rlk takes its counter start and its ciphertext from
        // those places.
        patch(f, 68, iv); patch(f, 128, c.doFinal(data))
        assertArrayEquals(data, audio(f))
        // Reads of 1 to 300 bytes start every 7 bytes and are clipped at the end, so most begin
        // mid-block.
        Rlk.MediaSource(f).use { s ->
            for (p in 0 until 5000 step 7) { val n = p % 300 + 1; assertArrayEquals("at $p", data.copyOfRange(p, minOf(p + n, 5000)), readAt(s, p.toLong(), n)) }
            val seq = ByteArrayOutputStream()
            // Reads 13 bytes at a time in order: 384 full reads, then a last one of 8 bytes, often
            // crossing block edges.
            while (seq.size() < 5000) seq.write(readAt(s, seq.size().toLong(), 13))
            assertArrayEquals(data, seq.toByteArray())
        }
    }

    @Test fun changedHeaderOrOtherFileRefused() {
        for (at in listOf(0, 5, 6, 9, 30, 67)) {
            val f = write(null)
            // (b + 1).toByte() always differs from b, even at 127, which wraps to -128.
            patch(f, at.toLong(), byteArrayOf((f.readBytes()[at] + 1).toByte()))
            assertThrows("byte $at", IOException::class.java) { Rlk.readInfo(f) }
        }
        // Random bytes, ten zero bytes, and a fixed six-byte head followed by random bytes must
        // all fail to open.
        for (b in listOf(Random(1).nextBytes(1000), ByteArray(10), byteArrayOf(0x52, 0x4C, 0x4E, 0x4B, 1, 1) + Random(2).nextBytes(200)))
            assertThrows(IOException::class.java) { Rlk.MediaSource(tmp.newFile().apply { writeBytes(b) }) }
        // Setting byte 4 to 2 must give the update-the-app message rather than a generic refusal.
        val f = write(null).also { patch(it, 4, byteArrayOf(2)) }
        assertEquals("新しいバージョンの Radio Link で作成されたファイルです。アプリを更新してください", assertThrows(IOException::class.java) { Rlk.readInfo(f) }.message)
    }
}
