/*
 * Stops playback on the DLNA target and silently discards any failure.
 */
package com.solvitix.radiolyrics.ui

import com.solvitix.radiolyrics.output.Dlna

suspend fun stop(target: OutputTarget) {
    runCatching { Dlna.stop((target as OutputTarget.Dlna).device) }
}
