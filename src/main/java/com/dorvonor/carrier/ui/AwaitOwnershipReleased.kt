package com.dorvonor.carrier.ui

import com.dorvonor.carrier.tracking.GpsSessionOwnership
import com.dorvonor.carrier.tracking.TrackingRuntime
import kotlinx.coroutines.flow.first

private suspend fun awaitOwnershipReleased(): String? {
    // Waits until the tracking runtime has no active session, then until
    // the GPS session ownership has been released.
    TrackingRuntime.state.first { it.activeSession == null }
    // The predicate only matches null, so this always returns null once ownership is released.
    return GpsSessionOwnership.state.first { it == null }
}
