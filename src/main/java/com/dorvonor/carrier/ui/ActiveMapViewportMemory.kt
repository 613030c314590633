package com.dorvonor.carrier.ui

import org.maplibre.android.camera.CameraPosition

/** Viewport state kept across map view recreation. */
internal class ActiveMapViewportMemory {
    var camera: CameraPosition? = null
    /**
     * Kept with the camera so completed fits and user control survive view recreation.
     */
    val policy = ActiveMapCameraPolicy()
}
