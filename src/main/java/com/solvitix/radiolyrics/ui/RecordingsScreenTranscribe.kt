/*
 * Binds one recording to the view model as a no-argument callback that asks for its transcription.
 */
package com.solvitix.radiolyrics.ui

import com.solvitix.radiolyrics.record.RecordingStore

internal class RecordingsScreenTranscribe(private val vm: MainViewModel, private val r: RecordingStore.Recording) : () -> Unit {
    override fun invoke() {
        vm.transcribe(r)
    }
}
