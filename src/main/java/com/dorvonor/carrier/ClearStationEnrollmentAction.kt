/*
 * Zero-argument function value that calls the activity's clearStationEnrollment on each
 * invocation.
 */
package com.dorvonor.carrier

internal class ClearStationEnrollmentAction(
    private val receiver: MainActivity,
) : () -> Unit {
    override fun invoke() {
        receiver.clearStationEnrollment()
    }
}
