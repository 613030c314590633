/*
 * Builds a GPX 1.1 track from recorded points, which must be in capture order, and starts a new
 * segment wherever consecutive points are not adjacent.
 */
@file:JvmName("PilotExportKt")

package com.dorvonor.carrier.pilot

import java.time.Instant
import org.json.JSONException
import org.json.JSONObject

/**
 * A point missing any field that is read makes its getter throw.
 */
@Throws(JSONException::class)
internal fun pilotGpx(points: List<JSONObject>): String = buildString {
    append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
    append("<gpx version=\"1.1\" creator=\"Fleet Recorder\" xmlns=\"http://www.topografix.com/GPX/1/1\" xmlns:gps=\"urn:gps-logistics:fix:v1\"><trk><name>실제 GPS 기록</name><trkseg>")
    var previous: JSONObject? = null
    points.forEach { point ->
        previous?.let {
            val gap = point.getLong("captured_at") - it.getLong("captured_at")
            // Splits on a gap outside 1 ms to 60 s or on a skipped sequence. Sequence 4 at 1,000
            // followed by sequence 5 at 62,000 gives a 61,000 ms gap and a new trkseg.
            if (gap !in 1..60_000L || point.getInt("sequence") != it.getInt("sequence") + 1) {
                append("</trkseg><trkseg>")
            }
        }
        append(
            "<trkpt lat=\"${point.getDouble("latitude")}\" lon=\"${point.getDouble("longitude")}\">" +
                "<time>${Instant.ofEpochMilli(point.getLong("captured_at"))}</time>" +
                "<extensions><gps:accuracy_m>${point.getDouble("accuracy_m")}</gps:accuracy_m>" +
                "<gps:sequence>${point.getInt("sequence")}</gps:sequence></extensions></trkpt>",
        )
        previous = point
    }
    append("</trkseg></trk></gpx>")
}
