package com.dorvonor.carrier.ui

/** Whether the composition-scoped map view is still alive. */
internal class ActiveMapViewLifetime {
    /**
     * Dispose clears this before the map view's lifecycle teardown.
     */
    var active = true
}
