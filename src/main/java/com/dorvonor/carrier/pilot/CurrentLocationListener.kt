package com.dorvonor.carrier.pilot

import android.location.Location
import android.location.LocationListener
import androidx.compose.runtime.MutableState

class CurrentLocationListener(private val current: MutableState<Location?>) : LocationListener {
  /**
   * Keeps fixes up to 10 s ahead and 60 s old, so a 61 s old fix is dropped.
   */
  override fun onLocationChanged(location: Location) {
    // Ignore fixes that are stale or too far in the future.
    val age = System.currentTimeMillis() - location.time
    if (age in -10_000..60_000) current.value = location
  }
}
