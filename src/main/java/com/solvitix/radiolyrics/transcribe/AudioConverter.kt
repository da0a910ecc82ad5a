/*
 * Copies the first track of an ADTS audio file into an MPEG-4 container without re-encoding.
 * Samples are read one at a time from the extractor and written to the muxer in order, each
 * keeping its timestamp, with both objects released whatever the outcome.
 */
package com.solvitix.radiolyrics.transcribe

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaMuxer

import java.io.File
import java.io.IOException
import java.nio.ByteBuffer

object AudioConverter {

    @Throws(IOException::class)
    fun adtsToM4a(src: File, dst: File) {
        val ex = MediaExtractor()
        var mux: MediaMuxer? = null
        try {
            ex.setDataSource(src.absolutePath)
            // Only track 0 is copied, and its format is handed unchanged to the muxer.
            val fmt = ex.getTrackFormat(0)
            ex.selectTrack(0)

            mux = MediaMuxer(dst.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            val track = mux.addTrack(fmt)
            mux.start()
            // One reusable buffer holds each sample before it is written.
            val buf = ByteBuffer.allocate(512 * 1024)
            val info = MediaCodec.BufferInfo()
            while (true) {
                val size = ex.readSampleData(buf, 0)
                if (size < 0) break
                // Every sample is flagged as a sync frame; the offset is 0 because readSampleData
                // fills the buffer from its start.
                info.set(0, size, ex.sampleTime, MediaExtractor.SAMPLE_FLAG_SYNC)
                mux.writeSampleData(track, buf, info)
                ex.advance()
            }
            mux.stop()
        } finally {
            // mux is still null if setup failed before the muxer was created.
            mux?.release()
            ex.release()
        }
    }
}
