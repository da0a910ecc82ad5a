/*
 * Runs RecordingStore's legacy migration with the Application context and returns its Int result,
 * or 0 when migration throws.
 */
package com.solvitix.radiolyrics.ui

import android.app.Application

import com.solvitix.radiolyrics.record.RecordingStore

class MigrateLegacyAction(private val model: MainViewModel) {
    suspend operator fun invoke(): Int {
        return runCatching { RecordingStore.migrateLegacy(model.getApplication<Application>()) }.getOrDefault(0)
    }
}
