/*
 * Immutable identifiers for one tracking session, plus its start time in epoch milliseconds.
 */
package com.dorvonor.carrier.domain

data class TrackingSession(
    val organizationId: String,
    val tripId: String,
    val sessionId: String,
    val startedAtEpochMillis: Long
)
