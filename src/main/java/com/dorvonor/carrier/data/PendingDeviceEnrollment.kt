package com.dorvonor.carrier.data

/**
 * An enrollment request awaiting approval; the claim secret proves this device made it.
 */
data class PendingDeviceEnrollment(
    val requestId: String,
    val claimSecret: String,
    val serverBaseUrl: String,
    val expiresAtEpochMillis: Long = 0,
)
