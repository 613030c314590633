/*
 * Function value that forwards each tracking run config it receives to the activity's
 * resumeTracking, adding nothing.
 */
package com.dorvonor.carrier

import com.dorvonor.carrier.domain.TrackingRunConfig

internal class ResumeTrackingAction(
    private val receiver: MainActivity,
) : (TrackingRunConfig) -> Unit {
    override fun invoke(
        run: TrackingRunConfig,
    ) {
        receiver.resumeTracking(run)
    }
}
