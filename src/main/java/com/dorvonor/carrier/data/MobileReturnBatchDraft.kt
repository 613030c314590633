/*
 * Bundles one session's location events and expired receipts with a prepared request body string.
 */
package com.dorvonor.carrier.data

data class MobileReturnBatchDraft(
    val session: MobileReturnSession,
    val events: List<MobileReturnLocation>,
    val expiredReceipts: List<MobileReturnExpiredEvent>,
    val reconciliation: Boolean,
    val requestBody: String,
)
