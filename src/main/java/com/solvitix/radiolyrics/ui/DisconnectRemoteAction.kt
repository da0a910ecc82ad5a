/*
 * Calls Dlna.stop on the target's device; a non-Dlna target or failed stop is silently ignored.
 */
package com.solvitix.radiolyrics.ui

import com.solvitix.radiolyrics.output.Dlna

class DisconnectRemoteAction(private val target: OutputTarget) {
    suspend operator fun invoke() {
        runCatching { Dlna.stop((target as OutputTarget.Dlna).device) }
    }
}
