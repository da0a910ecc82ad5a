/*
 * Flow collector that passes each emitted String straight to the view model's toast.
 */
package com.solvitix.radiolyrics.ui

import kotlinx.coroutines.flow.FlowCollector

class ToastCollector(private val model: MainViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        model.toast(value)
    }
}
