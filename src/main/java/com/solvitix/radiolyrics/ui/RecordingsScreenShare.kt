/*
 * Binds a context and a recording into a no-argument callback that passes both to shareFile.
 */
package com.solvitix.radiolyrics.ui

import com.solvitix.radiolyrics.record.RecordingStore

internal class RecordingsScreenShare(private val ctx: android.content.Context, private val r: RecordingStore.Recording) : () -> Unit {
    override fun invoke() {
        shareFile(ctx, r)
    }
}
