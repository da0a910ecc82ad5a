/*
 * Returns RecordingStore's recordings for the view model's Application context; any exception from
 * the listing reaches the caller.
 */
package com.solvitix.radiolyrics.ui

import android.app.Application

import com.solvitix.radiolyrics.record.RecordingStore

class ListRecordingsAction(private val model: MainViewModel) {
    suspend operator fun invoke(): List<RecordingStore.Recording> {
        return RecordingStore.list(model.getApplication<Application>())
    }
}
