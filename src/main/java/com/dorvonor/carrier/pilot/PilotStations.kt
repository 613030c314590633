/*
 * Builds the station list from a bundled JSON asset, turning each entry into a PilotStation with
 * swapped coordinates and a display status label.
 */
package com.dorvonor.carrier.pilot

import android.content.Context
import kotlin.text.Charsets
import org.json.JSONObject

/**
 * Each call reopens and reparses the asset, and nothing is cached.
 */
fun pilotStations(context: Context): List<PilotStation> {
    // The whole file is read into memory as UTF-8, and use closes the reader even if reading
    // throws.
    val catalog = context.assets.open("pilot-stations.json").bufferedReader(Charsets.UTF_8).use { it.readText() }
    // A missing key or malformed JSON throws JSONException here or below, and one bad entry fails
    // the whole load.
    val stations = JSONObject(catalog).getJSONArray("stations")
    // Keeps catalog order, and an empty array gives an empty list.
    return List(stations.length()) { index ->
        val station = stations.getJSONObject(index)
        // Coordinates are stored as [longitude, latitude].
        val coordinate = station.getJSONArray("coordinate")
        // Any verificationStatus other than the two listed values gets the default label.
        PilotStation(
            id = station.getString("id"),
            code = station.getString("code"),
            name = station.getString("name"),
            address = station.getString("address"),
            latitude = coordinate.getDouble(1),
            longitude = coordinate.getDouble(0),
            status = when (station.getString("verificationStatus")) {
                "restricted" -> "출입 제한 확인"
                "confirmation-required" -> "운영 여부 확인"
                else -> "방문 전 출입구 확인"
            },
            checkedAt = station.getString("verifiedAt")
        )
    }
}
