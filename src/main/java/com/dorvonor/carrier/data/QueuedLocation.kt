package com.dorvonor.carrier.data

/**
 * One line of the offline location queue. A reconciliation-only stub is not replayable.
 */
data class QueuedLocation(
    val eventId: String,
    val sequence: Long,
    val json: String,
    val replayable: Boolean,
)
