/*
 * Groups principal, device and actor session identifiers into one value.
 */
package com.dorvonor.carrier.data

data class MobileJourneyOwner(
    val principalId: String,
    val deviceId: String,
    val actorSessionId: String,
)
