/*
 * Searches stations through RadioBrowserApi and writes the outcome into the view model's _ui
 * state, clearing searching on success and failure.
 */
package com.solvitix.radiolyrics.ui

import com.solvitix.radiolyrics.data.RadioBrowserApi

import kotlinx.coroutines.flow.update

class SearchAction(private val query: String, private val model: MainViewModel) {
    suspend operator fun invoke() {
        runCatching {
            // Restrict to Japanese stations unless global search is enabled
            RadioBrowserApi.search(query, if (model._ui.value.global) null else "JP")
        }.onSuccess { stations ->
            model._ui.update { it.copy(results = stations, searching = false) }
        }.onFailure { ex ->
            model._ui.update { it.copy(searching = false, message = "検索に失敗しました: ${ex.message}") }
        }
    }
}
