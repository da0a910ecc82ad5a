/*
 * Deletes the named installed model through WhisperModels, using the view model's Application
 * context when invoked.
 */
package com.solvitix.radiolyrics.ui

import android.app.Application

import com.solvitix.radiolyrics.transcribe.WhisperModels

class DeleteModelAction(private val model: MainViewModel, private val name: String) {
    suspend operator fun invoke() {
        WhisperModels.delete(model.getApplication<Application>(), name)
    }
}
