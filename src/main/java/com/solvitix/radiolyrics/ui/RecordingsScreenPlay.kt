/*
 * Callback that asks the view model to play one recording, then calls onPlayed once that call
 * returns.
 */
package com.solvitix.radiolyrics.ui

import com.solvitix.radiolyrics.record.RecordingStore

internal class RecordingsScreenPlay(private val vm: MainViewModel, private val r: RecordingStore.Recording, private val onPlayed: () -> Unit) : () -> Unit {
    override fun invoke() {
        vm.playRecording(r)
        onPlayed()
    }
}
