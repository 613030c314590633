/*
 * Private zero-argument function value that calls the activity's resetRole on each invocation.
 */
package com.dorvonor.carrier

private class ResetRoleAction2(
    private val receiver: MainActivity,
) : () -> Unit {
    override fun invoke() {
        receiver.resetRole()
    }
}
