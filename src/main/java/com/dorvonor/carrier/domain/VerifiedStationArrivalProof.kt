/*
 * Bundles a station arrival proof's identifiers, trip, session, station and verification time into
 * one value, compared field by field.
 */
package com.dorvonor.carrier.domain

data class VerifiedStationArrivalProof(
    val proofId: String,
    val verificationId: String,
    val organizationId: String,
    val tripId: String,
    val sessionId: String,
    val stationId: String,
    val stationLabel: String,
    val verifiedAtEpochMillis: Long,
)
