package com.dorvonor.carrier.data

/**
 * A scanned station QR kept until the server's verification answer is known. A null scope marks
 * a legacy entry that cannot be recovered.
 */
data class PendingStationVerification(
    val scopeFingerprint: String,
    val token: String,
    val verificationId: String,
    val scope: StationVerificationScope?,
) {
    val tokenHash: String get() = token.sha256()
}
