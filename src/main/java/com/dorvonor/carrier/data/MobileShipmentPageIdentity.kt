package com.dorvonor.carrier.data

/**
 * Pairs a device and a principal id; a fetched page must match both to be accepted.
 */
data class MobileShipmentPageIdentity(
    val device: CustodyDraftIdentity,
    val principalId: String,
)
