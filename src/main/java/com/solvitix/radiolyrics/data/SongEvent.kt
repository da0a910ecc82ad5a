/*
 * Records a song notice with its time, station and raw text, and converts it to and from
 * JSONObject.
 */
package com.solvitix.radiolyrics.data

import org.json.JSONObject

data class SongEvent(
    val time: Long,
    val station: String,
    val raw: String,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("time", time)
        .put("station", station)
        .put("raw", raw)

    companion object {
        // Missing keys become 0 or empty strings instead of throwing.
        fun fromJson(o: JSONObject) =
            SongEvent(o.optLong("time"), o.optString("station"), o.optString("raw"))
    }
}
