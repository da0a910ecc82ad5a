/*
 * Wraps a recording and the view model into a no-argument callback that cancels that recording's
 * transcription.
 */
package com.solvitix.radiolyrics.ui

import com.solvitix.radiolyrics.record.RecordingStore

internal class RecordingsScreenCancelTranscribe(private val vm: MainViewModel, private val r: RecordingStore.Recording) : () -> Unit {
    override fun invoke() {
        vm.cancelTranscribe(r)
    }
}
