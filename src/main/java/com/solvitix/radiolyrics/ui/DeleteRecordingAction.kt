/*
 * Deletes one recording through RecordingStore when invoked; any exception from the delete reaches
 * the caller.
 */
package com.solvitix.radiolyrics.ui

import com.solvitix.radiolyrics.record.RecordingStore

class DeleteRecordingAction(private val recording: RecordingStore.Recording) {
    suspend operator fun invoke() {
        RecordingStore.delete(recording)
    }
}
