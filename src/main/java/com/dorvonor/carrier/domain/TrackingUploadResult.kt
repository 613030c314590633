/*
 * Immutable summary of one upload attempt, with pending counts before and after and server-side
 * acceptance and duplicate counts.
 */
package com.dorvonor.carrier.domain

/**
 * The fields after message are optional; they default to null, and alerts to an empty list.
 */
data class TrackingUploadResult(
    val pendingBefore: Int,
    val acceptedByServer: Int,
    val duplicateByServer: Int,
    val pendingAfter: Int,
    val message: String,
    val syncedAtEpochMillis: Long? = null,
    val tripStatus: String? = null,
    val distanceToDestinationMeters: Double? = null,
    val deliveredAtEpochMillis: Long? = null,
    val alerts: List<ServerAlert> = emptyList()
)
