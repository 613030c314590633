/*
 * A no-argument callable that triggers the model's release check when invoked.
 */
package com.dorvonor.carrier.update

internal class CheckReleaseAction(
    private val model: CustodyUpdateModel,
) : () -> Unit {
    override fun invoke() {
        model.checkRelease()
    }
}
