/*
 * Zero-argument function value that calls the activity's stopTracking on each invocation.
 */
package com.dorvonor.carrier

internal class StopTrackingAction(
    private val receiver: MainActivity,
) : () -> Unit {
    override fun invoke() {
        receiver.stopTracking()
    }
}
