/*
 * Holds a reconciled state, per-event statuses, a resume flag, server time and raw text.
 */
package com.dorvonor.carrier.data

data class MobileReturnReconciliation(
    val state: MobileReturnState,
    val events: List<MobileReturnReconciledEvent>,
    val resumeAllowed: Boolean,
    val serverTimeEpochMs: Long,
    val raw: String,
)
