/*
 * Zero-argument function value that calls the activity's uploadNow on each invocation.
 */
package com.dorvonor.carrier

internal class UploadNowAction(
    private val receiver: MainActivity,
) : () -> Unit {
    override fun invoke() {
        receiver.uploadNow()
    }
}
