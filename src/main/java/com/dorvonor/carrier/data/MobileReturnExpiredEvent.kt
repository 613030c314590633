/*
 * Identifies one event by id and sequence, with an optional payload fingerprint.
 */
package com.dorvonor.carrier.data

data class MobileReturnExpiredEvent(
    val eventId: String,
    val sequence: Long,
    val payloadFingerprint: String?,
)
