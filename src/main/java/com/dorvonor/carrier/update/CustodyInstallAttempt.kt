/*
 * Records an install session's starting version, target identity, APK size and digest.
 */
package com.dorvonor.carrier.update

data class CustodyInstallAttempt(
    val id: String,
    val sessionId: Int,
    val fromCode: Long,
    val target: CustodyApkIdentity,
    val bytes: Long,
    val sha256: String,
)
