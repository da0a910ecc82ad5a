/*
 * JNI bindings to the native library rlwhisper. available reports whether the library loaded.
 * nativeInit returns the Long handle that the transcribe, abort and free calls take.
 */
package com.solvitix.radiolyrics.transcribe

object WhisperLib {
    /**
     * A fun interface, so Kotlin callers can pass a lambda that receives a percent value.
     */
    fun interface ProgressListener {
        fun onProgress(percent: Int)
    }

    /**
     * Evaluated once, when the object is first touched. Any Throwable from loading, such as
     * UnsatisfiedLinkError, yields false instead of crashing.
     */
    val available: Boolean = try {
        System.loadLibrary("rlwhisper")
        true
    } catch (_: Throwable) {
        false
    }

    @JvmStatic
    external fun nativeInit(modelPath: String): Long

    @JvmStatic
    external fun nativeFree(handle: Long)

    @JvmStatic
    external fun nativeSystemInfo(): String

    /** Float PCM サンプル → テキスト。進捗は listener で通知。 */
    @JvmStatic
    external fun nativeTranscribe(
        handle: Long,
        samples: FloatArray,
        language: String?,
        prompt: String?,
        threads: Int,
        listener: ProgressListener?
    ): String?

    /** 処理を中断する */
    @JvmStatic
    external fun nativeAbort(handle: Long, abort: Boolean)
}
