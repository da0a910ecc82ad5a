/*
 * Reads and writes an encrypted audio container. A Writer generates a random per-file key and
 * wraps it under a key derived once from native material. It stores that wrapped key in a fixed
 * 128-byte header, streams audio through AES-CTR, and can append a GCM-encrypted JSON trailer when
 * finished. On the read side, readInfo checks the header, unwraps the file key and locates the
 * trailer. Its Info result feeds readMeta, openAudio, decryptToTemp and MediaSource, which
 * position their keystream through cipherAt. The wrapping key is computed lazily and shared for
 * the whole process, so a missing native module surfaces as an IOException at the first header
 * read or write.
 */
package com.solvitix.radiolyrics.record

import android.media.MediaDataSource
import android.net.Uri
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * Radio Link 独自の録音フォーマット「.rlk」コンテナ。
 *
 * 内包する音声本体は暗号化され、ファイル毎の録音鍵（fileKey・32byte）は
 * アプリ固有のラップ鍵 KEK（[RlkNative.nativeKeyMaterial] から HKDF で導出）で
 * ラップしてヘッダに格納する。
 *
 * ## ファイルレイアウト
 *
 * ```
 * [0..3]    magic        52 4C 4E 4B  ("RLNK")
 * [4]       version      01
 * [5]       codec        1=mp3  2=aac  3=ogg
 * [6..7]    reserved     00 00
 * [8..19]   GCM nonce    ファイル毎ラップの GCM IV（12byte）
 * [20..67]  wrapped key  AES-256-GCM＋appKey で fileKey32+tag16 をラップ
 * [68..83]  CTR nonce    音声暗号化の初期カウンタ（16byte）
 * [84..127] 予備         00
 * [128..]   audio        音声ストリームを AES/CTR/NoPadding で暗号化したもの
 * [...]     trailer      任意で GCM 暗号化したメタ＋長さ＋マジック（末尾）
 * ```
 *
 * 音声 CTR とメタ GCM は同じ fileKey を共有する。
 *
 * ## メタデータ（trailer）
 *
 * メタは末尾トレーラに GCM 暗号化して運ぶ。[Writer.finish] で確定する。
 * 末尾8byte に `[暗号blob長 uint32 LE]["RLMT"]` を持つ。トレーラの有無＝メタの有無。
 *
 * 形式が壊れている／この鍵ではないファイルは [readInfo] が [IOException] を投げる。
 */
object Rlk {
    const val EXT = "rlk"
    const val MIME = "application/x-radiolink"
    /**
     * Audio ciphertext always starts at this offset, and readInfo rejects any file shorter than
     * it.
     */
    const val HEADER_SIZE = 128

    private val MAGIC = byteArrayOf(0x52, 0x4C, 0x4E, 0x4B) // "RLNK"
    private val TRAILER_MAGIC = byteArrayOf(0x52, 0x4C, 0x4D, 0x54) // "RLMT"
    private const val VERSION: Byte = 1

    /**
     * One generator supplies every file key, wrap nonce, CTR start value and trailer IV.
     */
    private val random = SecureRandom()

    /**
     * ファイルキーをラップするラップ鍵 KEK。初回利用時に [RlkNative.nativeKeyMaterial]
     * から HKDF-SHA256 で導出し、素材は導出後に 0 クリアする。
     */
    private val appKey: ByteArray by lazy {
        // A Kotlin lazy initializer that throws caches nothing, so a later access tries the whole
        // derivation again.
        if (!RlkNative.available) throw IOException("暗号化モジュールを読み込めません")
        val km = RlkNative.nativeKeyMaterial()
        val mac = Mac.getInstance("HmacSHA256")
        // extract：salt=SHA-256(ラベル)、IKM=key_material
        mac.init(SecretKeySpec(MessageDigest.getInstance("SHA-256").digest("example.RadioLink".toByteArray(Charsets.UTF_8)), "HmacSHA256"))
        // Extract step: the pseudorandom key is an HMAC over the native material, keyed with the
        // hashed label.
        val prk = mac.doFinal(km)
        // expand：OKM=32byte（ラベル＋カウンタ）
        mac.init(SecretKeySpec(prk, "HmacSHA256"))
        // A single expand block with counter 0x01 yields exactly 32 bytes, which is already the
        // AES-256 key length, so no second block is needed.
        val okm = mac.doFinal("RLK file-key wrap v1".toByteArray(Charsets.UTF_8) + byteArrayOf(0x01))
        km.fill(0) // IKM を残さない
        okm
    }
    enum class Codec(val id: Int, val ext: String, val label: String) {
        MP3(1, "mp3", "MP3"),
        AAC(2, "aac", "AAC"),
        OGG(3, "ogg", "OGG");

        companion object {
            /**
             * Unknown ids fall back to MP3; for example, a header codec byte of 7 reads as MP3.
             */
            fun of(id: Int): Codec = values().firstOrNull { it.id == id } ?: MP3
            /**
             * Matching is case-insensitive on the extension, so "OGG" gives OGG, while "wav" falls
             * back to MP3.
             */
            fun ofExt(ext: String): Codec = values().firstOrNull { it.ext == ext.lowercase() } ?: MP3
        }
    }

    /** ヘッダ・ファイルキーから出す復号用のメタ情報。 */
    class Info(
        val codec: Codec,
        val fileKey: ByteArray,
        val ctrIv: ByteArray,
        val audioStart: Long,
        val audioLength: Long,
        val metaOffset: Long, // -1＝メタ無し
        val metaLength: Int,
    )

    /**
     * Looks only at the file name, never at the contents; use hasMagic for a content check.
     */
    fun isRlk(file: File): Boolean = file.extension.equals(EXT, ignoreCase = true)
    /**
     * A Uri without a path gives false.
     */
    fun isRlkUri(uri: Uri): Boolean = uri.path?.endsWith(".$EXT", ignoreCase = true) == true

    /** 先頭4byteが magic か（安価な事前チェック用）。 */
    fun hasMagic(head: ByteArray): Boolean = head.size >= 4 && head.copyOf(4).contentEquals(MAGIC)

    /** メタを fileKey で GCM 暗号化し、`[iv+暗号文][長さ uint32 LE]["RLMT"]` のトレーラを作る。 */
    private fun buildTrailer(fileKey: ByteArray, meta: JSONObject): ByteArray {
        val iv = ByteArray(12).also { random.nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(fileKey, "AES"), GCMParameterSpec(128, iv))
        // The blob is the 12-byte IV, then the ciphertext, then the 16-byte tag; for the JSON "{}"
        // that is 12 + 2 + 16 = 30 bytes.
        val blob = iv + c.doFinal(meta.toString().toByteArray(Charsets.UTF_8))
        // The length counts only the blob, not the 8 trailing length and magic bytes.
        val len = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(blob.size).array()
        return blob + len + TRAILER_MAGIC
    }

    /** ヘッダ・ファイルキーを取り出す。壊れている／鍵が違えば IOException。 */
    fun readInfo(file: File): Info {
        RandomAccessFile(file, "r").use { raf ->
            if (raf.length() < HEADER_SIZE) throw IOException("Radio Link の録音ファイルではありません")
            val header = ByteArray(HEADER_SIZE).also { raf.readFully(it) }
            if (!hasMagic(header)) throw IOException("Radio Link の録音ファイルではありません")
            // Equal or older versions pass; only a newer version byte is refused.
            if (header[4] > VERSION) throw IOException("新しいバージョンの Radio Link で作成されたファイルです。アプリを更新してください")
            val fileKey = try {
                // [8..19] GCM nonce / [20..67] wrapped(32byte+tag16)、[0..7] を AAD にする
                val c = Cipher.getInstance("AES/GCM/NoPadding")
                // The 12-byte wrap nonce is read straight from header bytes 8..19.
                c.init(Cipher.DECRYPT_MODE, SecretKeySpec(appKey, "AES"), GCMParameterSpec(128, header, 8, 12))
                // Binding bytes 0..7 means a changed magic, version or codec byte makes the tag
                // check fail.
                c.updateAAD(header, 0, 8)
                // The 48 input bytes are 32 key bytes plus a 16-byte tag, so a successful unwrap
                // yields the 32-byte file key.
                c.doFinal(header, 20, 48)
            } catch (e: Exception) {
                // Wrong key, tampering and an unavailable native module all end up as this same
                // IOException.
                throw IOException("録音ファイルが壊れているか、正規の Radio Link ファイルではありません")
            }
            val ctrIv = header.copyOfRange(68, 84)
            val audioLength = raf.length() - HEADER_SIZE
            // 末尾のメタトレーラ（有れば音声長から差し引く）
            var metaOffset = -1L
            var metaLength = 0
            // A trailer needs at least 8 bytes after the header, for its length and magic.
            if (raf.length() >= HEADER_SIZE + 8) {
                val tail = ByteArray(8)
                raf.seek(raf.length() - 8)
                raf.readFully(tail)
                if (tail.copyOfRange(4, 8).contentEquals(TRAILER_MAGIC)) {
                    // The value is read as a signed int, so a length with the high bit set is
                    // negative and fails the range check below.
                    val blobLen = ByteBuffer.wrap(tail, 0, 4).order(ByteOrder.LITTLE_ENDIAN).int
                    val blobOff = raf.length() - 8 - blobLen
                    // Out-of-range lengths are ignored and the bytes are treated as audio. For
                    // example, a 10,000-byte file with a blob length of 30 gives a blob offset of
                    // 10000 - 8 - 30 = 9962 and an audio length of 9962 - 128 = 9834.
                    if (blobLen in 29..1_000_000 && blobOff >= HEADER_SIZE) {
                        metaOffset = blobOff
                        metaLength = blobLen
                    }
                }
            }
            return Info(Codec.of(header[5].toInt()), fileKey, ctrIv, HEADER_SIZE.toLong(), if (metaOffset >= 0) metaOffset - HEADER_SIZE else audioLength, metaOffset, metaLength)
        }
    }

    /** メタを復号して返す。メタ無し／改ざん／鍵違いなら null。 */
    fun readMeta(file: File, info: Info = readInfo(file)): JSONObject? {
        // A negative metaOffset means readInfo found no usable trailer.
        if (info.metaOffset < 0) return null
        return try {
            RandomAccessFile(file, "r").use { raf ->
                val blob = ByteArray(info.metaLength).also { raf.seek(info.metaOffset); raf.readFully(it) }
                val c = Cipher.getInstance("AES/GCM/NoPadding")
                c.init(Cipher.DECRYPT_MODE, SecretKeySpec(info.fileKey, "AES"), GCMParameterSpec(128, blob, 0, 12))
                // The first 12 blob bytes are the IV; the rest is ciphertext plus tag, which
                // doFinal checks before returning any text.
                JSONObject(String(c.doFinal(blob, 12, blob.size - 12), Charsets.UTF_8))
            }
        } catch (e: Throwable) {
            // A tag mismatch or invalid JSON also gives null rather than an exception.
            null
        }
    }

    /** 128bitのbigendian CTRを `position/16` ブロック分だけ進めた Cipher を作る。 */
    fun cipherAt(info: Info, position: Long): Cipher {
        // The copy keeps info.ctrIv unchanged for other callers.
        val ivBuf = info.ctrIv.copyOf()
        var block = position / 16
        var i = 15
        var carry = 0L
        // Adds the block index to the 16-byte counter as a big-endian integer, from the last byte
        // up with carry. For example, a last byte of 0xFF at position 32 (block 2) becomes 0x01
        // and carries 1 into the byte before it. A carry out of byte 0 is dropped.
        while (i >= 0 && (block != 0L || carry != 0L)) {
            val sum = (ivBuf[i].toLong() and 0xFF) + (block and 0xFF) + carry
            ivBuf[i] = sum.toByte()
            carry = sum shr 8
            block = block ushr 8
            i--
        }
        val c = Cipher.getInstance("AES/CTR/NoPadding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(info.fileKey, "AES"), IvParameterSpec(ivBuf))
        // The in-block offset is consumed by running zero bytes through the cipher. For example,
        // position 37 means block 2 with 5 skipped bytes.
        val skip = (position % 16).toInt()
        if (skip > 0) c.update(ByteArray(skip)) // 16byte境界内の位置まで進める（出力は捨てる）
        return c
    }

    /** 復号済みの音声ストリームを返す。呼び出し側が close する。 */
    fun openAudio(file: File, info: Info = readInfo(file)): InputStream {
        return object : InputStream() {
            /**
             * The file stays open until close; reading starts at the audio start with the counter
             * at block 0.
             */
            private val raf = RandomAccessFile(file, "r").apply { seek(info.audioStart) }
            private val cipher = cipherAt(info, 0)
            /**
             * This limit keeps the trailer from being decrypted as audio.
             */
            private var remaining = info.audioLength

            override fun read(): Int {
                val one = ByteArray(1)
                return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xFF
            }

            override fun read(b: ByteArray, off: Int, len: Int): Int {
                if (remaining <= 0) return -1
                val n = raf.read(b, off, minOf(len.toLong(), remaining).toInt())
                if (n <= 0) return -1
                // The cipher's keystream moves forward with every byte, so this stream only
                // supports sequential reads.
                cipher.update(b, off, n, b, off) // 復号は同サイズ
                remaining -= n
                return n
            }

            override fun close() = raf.close()
        }
    }

    /** [src] の音声を暗号化して [dst] に書き出す。失敗時は [dst] を消して例外を投げ直す。 */
    fun encryptFile(src: File, dst: File, meta: JSONObject?) {
        // The codec byte comes from the source file's extension.
        val w = Writer(dst, Codec.ofExt(src.extension))
        try {
            FileInputStream(src).use { it.copyTo(w, 64 * 1024) }
            w.finish(meta)
        } catch (e: Exception) {
            // This closes the output and zeroes the key; any failure here is ignored so that the
            // original exception is the one rethrown.
            runCatching { w.finish(null) }
            // Removes the partial container so no truncated file is left behind.
            dst.delete()
            throw e
        }
    }

    /** [file] を [dir] 内の一時ファイルへ復号し、そのファイルを返す。 */
    fun decryptToTemp(file: File, dir: File): File {
        val info = readInfo(file)
        // The name is the original base name with the codec's extension, and an existing file of
        // that name is overwritten.
        val tmp = File(dir, file.nameWithoutExtension + "." + info.codec.ext)
        openAudio(file, info).use { input ->
            FileOutputStream(tmp).use { input.copyTo(it, 64 * 1024) }
        }
        return tmp
    }

    /**
     * MediaPlayer 用の [MediaDataSource]。
     * 位置が前回の続きでなければ Cipher を引き直し、シーケンシャル読みは同じ Cipher で続ける。
     */
    class MediaSource(file: File) : MediaDataSource() {
        /**
         * Construction already unwraps the key, so it throws IOException for a bad file.
         */
        private val info = readInfo(file)
        private val raf = RandomAccessFile(file, "r")
        private var cipher: Cipher? = null
        /**
         * -1 matches no position, so the first read always builds a fresh cipher.
         */
        private var nextPos = -1L

        override fun getSize(): Long = info.audioLength

        /**
         * Synchronized because every call shares the file handle and the cipher state.
         */
        @Synchronized override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
            if (position >= info.audioLength) return -1
            if (size == 0) return 0
            // Requests are clamped at the end of the audio. For example, with an audio length of
            // 1000, position 990 and size 64, n is 10.
            val n = minOf(size.toLong(), info.audioLength - position).toInt()
            raf.seek(info.audioStart + position)
            raf.readFully(buffer, offset, n)
            // The previous cipher is reused only when this read continues exactly where the last
            // one ended; any seek builds a new one with cipherAt.
            val c = cipher?.takeIf { position == nextPos } ?: cipherAt(info, position).also { cipher = it }
            c.update(buffer, offset, n, buffer, offset)
            nextPos = position + n
            return n
        }

        override fun close() = raf.close()
    }

    /** 暗号化しながらコンテナを書き出す [OutputStream]。[finish] で末尾メタトレーラを確定する。 */
    class Writer(private val file: File, codec: Codec) : OutputStream() {
        /**
         * Opening the stream creates or truncates the target file at construction.
         */
        private val out = BufferedOutputStream(FileOutputStream(file), 64 * 1024)
        private val fileKey = ByteArray(32).also { random.nextBytes(it) }
        private val cipher: Cipher
        private var closed = false

        init {
            val ctrIv = ByteArray(16).also { random.nextBytes(it) }
            val header = ByteArray(HEADER_SIZE)
            MAGIC.copyInto(header)
            header[4] = VERSION
            header[5] = codec.id.toByte()
            // ファイルキーをラップ：[8..19] GCM nonce / [20..67] wrapped
            val gcmIv = ByteArray(12).also { random.nextBytes(it) }
            gcmIv.copyInto(header, 8)
            val wrap = Cipher.getInstance("AES/GCM/NoPadding")
            wrap.init(Cipher.ENCRYPT_MODE, SecretKeySpec(appKey, "AES"), GCMParameterSpec(128, gcmIv))
            wrap.updateAAD(header, 0, 8) // [0..7] を AAD に束ねる
            // The 48-byte result, 32 key bytes plus the tag, fills header bytes 20..67.
            wrap.doFinal(fileKey).copyInto(header, 20)
            ctrIv.copyInto(header, 68)
            // The header is written before any audio, so ciphertext begins at HEADER_SIZE as
            // readers expect.
            out.write(header)
            cipher = Cipher.getInstance("AES/CTR/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(fileKey, "AES"), IvParameterSpec(ctrIv))
        }

        override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)
        override fun write(b: ByteArray, off: Int, len: Int) {
            if (len <= 0) return
            // Whatever the cipher emits is written, and a null result writes nothing.
            cipher.update(b, off, len)?.let { out.write(it) }
        }

        /** 暗号の残りを吐き出し、メタがあれば末尾トレーラを確定して閉じる。 */
        fun finish(meta: JSONObject?) {
            // A second call returns at once, so close after finish neither writes a trailer twice
            // nor touches the zeroed key.
            if (closed) return
            closed = true
            try {
                cipher.doFinal()?.let { if (it.isNotEmpty()) out.write(it) }
                // The trailer goes after all audio ciphertext, where readInfo looks for it from
                // the end of the file.
                if (meta != null) out.write(buildTrailer(fileKey, meta))
            } finally {
                // Closed and zeroed even when a write fails, since a later finish returns at once.
                // Zeroed only after the trailer is built, because buildTrailer needs fileKey.
                out.close()
                fileKey.fill(0)
            }
        }

        /**
         * Closing without finish produces a container with no metadata trailer.
         */
        override fun close() = finish(null)
    }
}
