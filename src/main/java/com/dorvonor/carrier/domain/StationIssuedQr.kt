package com.dorvonor.carrier.domain

/**
 * An arrival QR token issued to a station terminal; the times are server epoch milliseconds.
 */
data class StationIssuedQr(
    val token: String,
    val stationId: String,
    val stationLabel: String,
    val issuedAtEpochMillis: Long,
    val expiresAtEpochMillis: Long,
    val refreshAfterEpochMillis: Long,
    val serverTimeEpochMillis: Long,
)
