/*
 * Sets the DLNA target's volume; a failure becomes a toast with its message or fallback text.
 */
package com.solvitix.radiolyrics.ui

import com.solvitix.radiolyrics.output.Dlna

suspend fun setRemoteVolume(model: MainViewModel, target: OutputTarget, volume: Int) {
    runCatching { Dlna.setVolume((target as OutputTarget.Dlna).device, volume) }
        .onFailure { model.toast(it.message ?: "音量を変更できません") }
}
