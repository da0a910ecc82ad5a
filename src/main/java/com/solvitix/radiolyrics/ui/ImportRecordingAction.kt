package com.solvitix.radiolyrics.ui

import android.app.Application
import android.net.Uri

import com.solvitix.radiolyrics.record.RecordingStore

class ImportRecordingAction(private val model: MainViewModel, private val uri: Uri) {
    suspend operator fun invoke(): String {
        // Returns import's string unchanged; failures are not caught here, unlike migration.
        return RecordingStore.import(model.getApplication<Application>(), uri)
    }
}
