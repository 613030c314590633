/*
 * Shuts down a MapLibre MapView when a Compose effect is disposed, first detaching its lifecycle
 * observer.
 */
package com.dorvonor.carrier.pilot

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import org.maplibre.android.maps.MapView

class MapViewDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val view: MapView,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        // Steps the view through pause and stop before destroy, following the Android lifecycle
        // order.
        view.onPause()
        view.onStop()
        view.onDestroy()
    }
}
