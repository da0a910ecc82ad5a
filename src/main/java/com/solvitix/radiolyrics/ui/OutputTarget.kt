package com.solvitix.radiolyrics.ui

/**
 * Where the playback audio is rendered: on this device, on a Google Cast
 * receiver, or on a DLNA/UPnP device.
 */
sealed class OutputTarget {
    /** This device's own output. */
    data object Local : OutputTarget()

    /** A Google Cast receiver, identified by its route id. */
    data class Cast(val routeId: String, val name: String) : OutputTarget()

    /** A DLNA/UPnP device. */
    data class Dlna(val device: com.solvitix.radiolyrics.output.Dlna.Device) : OutputTarget()
}
