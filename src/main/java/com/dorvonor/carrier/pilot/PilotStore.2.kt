package com.dorvonor.carrier.pilot

import android.location.Location
import android.os.Build
import org.json.JSONObject

// A fix without accuracy is reported with a 10 km accuracy.
internal fun Location.pilotJson(sequence: Long = 1) = JSONObject()
    .put("sequence", sequence).put("captured_at", time)
    .put("latitude", latitude).put("longitude", longitude)
    .put("accuracy_m", if (hasAccuracy()) accuracy.toDouble() else 10_000.0)
    .put("is_mock", if (Build.VERSION.SDK_INT >= 31) isMock else @Suppress("DEPRECATION") isFromMockProvider)
