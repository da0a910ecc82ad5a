/*
 * Calls vm.closeOutputs when the owning DisposableEffect leaves composition or restarts.
 */
package com.solvitix.radiolyrics.ui

import androidx.compose.runtime.DisposableEffectResult

internal class OutputSheetDisposeResult(
    private val vm: MainViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        vm.closeOutputs()
    }
}
