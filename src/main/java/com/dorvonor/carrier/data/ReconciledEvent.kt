package com.dorvonor.carrier.data

/**
 * The server's reconciliation status for one queued event it was sent.
 */
data class ReconciledEvent(
    val eventId: String,
    val sequence: Long,
    val status: String,
)
