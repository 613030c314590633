/*
 * Keys tracking on identity, journey and session ids; data-class equality compares all three.
 */
package com.dorvonor.carrier.data

data class MobileReturnTrackingKey(
    val identity: CustodyDraftIdentity,
    val journeyId: String,
    val sessionId: String
)
