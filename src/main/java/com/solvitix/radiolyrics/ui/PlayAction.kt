/*
 * Sends RadioBrowserApi a click for the station's uuid when invoked; exceptions reach the caller.
 */
package com.solvitix.radiolyrics.ui

import com.solvitix.radiolyrics.data.RadioBrowserApi
import com.solvitix.radiolyrics.data.Station

class PlayAction(private val station: Station) {
    suspend operator fun invoke() {
        RadioBrowserApi.click(station.uuid)
    }
}
