/*
 * Returns the installed models that WhisperModels reports for the view model's Application
 * context; exceptions are not caught here.
 */
package com.solvitix.radiolyrics.ui

import android.app.Application

import com.solvitix.radiolyrics.transcribe.WhisperModels

class RefreshModelsAction(private val model: MainViewModel) {
    suspend operator fun invoke(): List<WhisperModels.Installed> {
        return WhisperModels.installed(model.getApplication<Application>())
    }
}
