/*
 * Links proof and verification ids to a terminal, station and destination fingerprint, with
 * verified and expiry times in epoch milliseconds.
 */
package com.dorvonor.carrier.data

data class MobileReturnProof(
    val proofId: String,
    val verificationId: String,
    val terminalId: String,
    val stationId: String,
    val destinationFingerprint: String,
    val verifiedAtEpochMs: Long,
    val expiresAtEpochMs: Long,
)
