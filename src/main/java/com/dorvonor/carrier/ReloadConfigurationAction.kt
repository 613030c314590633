/*
 * Zero-argument function value that calls the activity's loadInitialConfiguration on each
 * invocation.
 */
package com.dorvonor.carrier

internal class ReloadConfigurationAction(
    private val receiver: MainActivity,
) : () -> Unit {
    override fun invoke() {
        receiver.loadInitialConfiguration()
    }
}
