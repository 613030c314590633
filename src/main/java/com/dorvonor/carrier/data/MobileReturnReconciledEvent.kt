/*
 * Pairs an expired event with the status it was given during reconciliation.
 */
package com.dorvonor.carrier.data

data class MobileReturnReconciledEvent(
    val event: MobileReturnExpiredEvent,
    val status: String,
)
