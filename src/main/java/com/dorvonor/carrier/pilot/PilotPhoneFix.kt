/*
 * Chooses the newest phone position fix that is recent and has valid coordinates.
 */
package com.dorvonor.carrier.pilot

import org.json.JSONObject

fun latestPilotPhoneFix(now: Long, candidates: List<JSONObject>): JSONObject? = candidates
    .filter {
        // Age must fall between 10 s ahead and 60 s old: now=100000 with captured_at=30000 gives
        // 70000, which is rejected; missing coordinates become NaN and fail.
        now - it.optLong("captured_at") in -10_000..60_000 &&
            it.optDouble("latitude", Double.NaN) in -90.0..90.0 &&
            it.optDouble("longitude", Double.NaN) in -180.0..180.0
    }
    .maxByOrNull { it.optLong("captured_at") }
