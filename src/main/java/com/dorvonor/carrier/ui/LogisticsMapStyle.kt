package com.dorvonor.carrier.ui

import com.dorvonor.carrier.domain.BuildServerEndpoint
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style

// Plain background style used when no map style URL is available.
private const val OfflineMapStyle = """
{
  "version": 8,
  "name": "Logistics offline fallback",
  "sources": {},
  "layers": [
    {
      "id": "background",
      "type": "background",
      "paint": { "background-color": "#07100f" }
    }
  ]
}
"""

internal fun MapLibreMap.setLogisticsMapStyle(serverBaseUrl: String?, onLoaded: Style.OnStyleLoaded) {
    val styleUrl = serverBaseUrl?.let(BuildServerEndpoint::mapStyleUrl)
    // A null style URL (or no server, as in the outdoor pilot) selects the inline background-only
    // style, so the map still gets a style and onLoaded still runs.
    if (styleUrl == null) {
        setStyle(Style.Builder().fromJson(OfflineMapStyle), onLoaded)
    } else {
        setStyle(styleUrl, onLoaded)
    }
}
