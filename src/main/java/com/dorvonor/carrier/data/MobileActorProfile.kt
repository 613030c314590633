/*
 * Holds a device actor's profile as reported for one mobile authority.
 */
package com.dorvonor.carrier.data

data class MobileActorProfile(
    val authority: MobileAuthority,
    val requestId: String,
    val status: String,
    val deviceId: String,
    val principalId: String?,
    val actorSessionId: String?,
    val displayName: String,
    val expiresAt: Long,
    val raw: String
) {
    /**
     * Expiry is compared with the authority's `serverNow`, not the device clock, and both ids must
     * be present.
     */
    val approved get() = status == "APPROVED" && principalId != null && actorSessionId != null && expiresAt > authority.serverNow
}
