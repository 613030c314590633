/*
 * Undoes a lifecycle-bound location subscription when a Compose DisposableEffect leaves
 * composition. It detaches the lifecycle observer first, then stops location updates to the
 * listener.
 */
package com.dorvonor.carrier.pilot

import android.location.LocationListener
import android.location.LocationManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class LocationDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val manager: LocationManager,
    private val listener: LocationListener
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        manager.removeUpdates(listener)
    }
}
