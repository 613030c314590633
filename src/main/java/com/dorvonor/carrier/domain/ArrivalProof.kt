/*
 * Holds one arrival scan: its trip, session, scanned code, capture time and optional coordinates.
 */
package com.dorvonor.carrier.domain

data class ArrivalProof(
    val proofId: String,
    val organizationId: String,
    val tripId: String,
    val sessionId: String,
    val scannedCode: String,
    val capturedAtEpochMillis: Long,
    val latitude: Double?,
    val longitude: Double?
)
