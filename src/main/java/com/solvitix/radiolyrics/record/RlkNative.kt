/*
 * Loads the rlwhisper native library once and exposes its key-material function.
 */
package com.solvitix.radiolyrics.record

/**
 * 録音鍵素材を提供するネイティブライブラリ (rlwhisper) へのブリッジ。
 */
object RlkNative {
    /** ネイティブライブラリを読み込めたかどうか */
    val available: Boolean = try {
        System.loadLibrary("rlwhisper")
        true
    } catch (_: Throwable) {
        false
    }

    @JvmStatic
    external fun nativeKeyMaterial(): ByteArray
}
