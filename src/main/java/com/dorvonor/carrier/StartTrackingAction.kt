/*
 * Function value that forwards each tracking run config it receives to the activity's
 * startTracking, adding nothing.
 */
package com.dorvonor.carrier

import com.dorvonor.carrier.domain.TrackingRunConfig

internal class StartTrackingAction(
    private val receiver: MainActivity,
) : (TrackingRunConfig) -> Unit {
    override fun invoke(
        run: TrackingRunConfig,
    ) {
        receiver.startTracking(run)
    }
}
