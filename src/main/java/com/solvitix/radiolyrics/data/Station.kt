/*
 * Holds one radio station and converts it to and from JSON. toJson and fromJson use the same seven
 * keys, so a station written by toJson reads back equal, while fromRadioBrowser maps Radio
 * Browser's own field names instead.
 */
package com.solvitix.radiolyrics.data

import org.json.JSONObject

data class Station(
    val uuid: String,
    val name: String,
    val url: String,
    val favicon: String = "",
    val country: String = "",
    val codec: String = "",
    val hls: Boolean = false,
) {
    /**
     * hls is written as a JSON boolean, which fromJson reads with optBoolean; Radio Browser sends
     * it as an integer, where only 1 means true.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("uuid", uuid)
        .put("name", name)
        .put("url", url)
        .put("favicon", favicon)
        .put("country", country)
        .put("codec", codec)
        .put("hls", hls)

    companion object {
        // Missing keys give empty strings or false instead of throwing.
        fun fromJson(o: JSONObject) = Station(
            o.optString("uuid"), o.optString("name"), o.optString("url"),
            o.optString("favicon"), o.optString("country"), o.optString("codec"), o.optBoolean("hls"),
        )

        /** Radio Browser の局JSON。url_resolved が無ければ url を使う */
        fun fromRadioBrowser(o: JSONObject) = Station(
            uuid = o.optString("stationuuid"),
            name = o.optString("name"),
            url = o.optString("url_resolved").ifBlank { o.optString("url") },
            favicon = o.optString("favicon"),
            country = o.optString("countrycode"),
            codec = o.optString("codec"),
            hls = o.optInt("hls") == 1,
        )
    }
}
