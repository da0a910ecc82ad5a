/*
 * Starts the station's stream on the DLNA device in target; success mutes local playback, and
 * failure shows the error and disconnects the remote.
 */
package com.solvitix.radiolyrics.ui

import com.solvitix.radiolyrics.data.Station
import com.solvitix.radiolyrics.output.Dlna

suspend fun sendToRemote(
    model: MainViewModel,
    target: OutputTarget,
    station: Station,
    mime: String
) {
    val r = runCatching { Dlna.play((target as OutputTarget.Dlna).device, station.url, station.name, mime) }
    if (r.isSuccess) {
        // Mutes local audio so it does not overlap the device; skipped when controller is null.
        model.controller?.setVolume(0f)
        model.toast("「${(target as OutputTarget.Dlna).device.name}」で再生します")
    }
    r.onFailure { e ->
        model.toast("「${(target as OutputTarget.Dlna).device.name}」で再生できませんでした：${e.message}（https・HLS配信に非対応の機器があります）")
        model.disconnectRemote(true)
    }
}
