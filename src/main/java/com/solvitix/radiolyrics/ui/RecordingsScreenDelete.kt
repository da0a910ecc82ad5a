/*
 * Builds a no-argument callback that, when run, stores one recording in a shared Compose state
 * holder.
 */
package com.solvitix.radiolyrics.ui

import androidx.compose.runtime.MutableState
import com.solvitix.radiolyrics.record.RecordingStore

internal class RecordingsScreenDelete(private val r: RecordingStore.Recording, private val toDelete: MutableState<com.solvitix.radiolyrics.record.RecordingStore.Recording?>) : () -> Unit {
    override fun invoke() {
        // Overwrites any earlier value, so the holder keeps only the most recently chosen
        // recording.
        toDelete.value = r
    }
}
