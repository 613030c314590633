package com.dorvonor.carrier.ui

import android.content.Context
import android.view.MotionEvent
import org.maplibre.android.maps.MapLibreMapOptions
import org.maplibre.android.maps.MapView

/** A non-interactive map does not consume touches, so they reach the parent. */
internal class ActiveTripMapView(
    context: Context,
    private val interactive: Boolean,
    options: MapLibreMapOptions,
) : MapView(context, options) {
    /**
     * False leaves the event unhandled, so no map gestures run and the parent still gets it.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean =
        if (interactive) super.dispatchTouchEvent(event) else false
}
