/*
 * Flow collector that ignores each emitted Int and only calls the view model's refreshRecordings.
 */
package com.solvitix.radiolyrics.ui

import kotlinx.coroutines.flow.FlowCollector

class RecordingsRefreshOnEmit2(private val model: MainViewModel) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        model.refreshRecordings()
    }
}
