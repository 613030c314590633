/*
 * Function value that passes each arrival proof id straight to the activity's completeDelivery,
 * unchanged.
 */
package com.dorvonor.carrier

internal class CompleteDeliveryAction(
    private val receiver: MainActivity,
) : (String) -> Unit {
    override fun invoke(arrivalProofId: String) {
        receiver.completeDelivery(arrivalProofId)
    }
}
