package com.dorvonor.carrier.ui

import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import org.maplibre.android.maps.MapLibreMap

/**
 * Releases native map ownership. The current camera is remembered, or the last remembered one kept,
 * and the view lifetime ends before the Android lifecycle callbacks.
 */
internal class ActiveTripMapDisposeEffect(
    private val memory: ActiveMapViewportMemory,
    private val lifetime: ActiveMapViewLifetime,
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val mapView: ActiveTripMapView,
    private val layoutListener: View.OnLayoutChangeListener,
    private val mapDelegate: MutableState<MapLibreMap?>,
) : DisposableEffectResult {
    override fun dispose() {
        // With no map delivered yet, the previously remembered camera is kept instead of being
        // nulled.
        memory.camera = mapDelegate.value?.cameraPosition ?: memory.camera
        // Ended before teardown, so anything checking the lifetime sees the view as gone.
        lifetime.active = false
        lifecycle.removeObserver(observer)
        mapView.removeOnLayoutChangeListener(layoutListener)
        // Pause, stop and destroy, in the order a running Android view goes down.
        mapView.onPause()
        mapView.onStop()
        mapView.onDestroy()
    }
}
