/*
 * Zero-argument function value that calls the activity's resetRole on each invocation.
 */
package com.dorvonor.carrier

internal class ResetRoleAction(
    private val receiver: MainActivity,
) : () -> Unit {
    override fun invoke() {
        receiver.resetRole()
    }
}
