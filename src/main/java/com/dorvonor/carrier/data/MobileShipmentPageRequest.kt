/*
 * Holds the identity, account request, generation, direction and cursor for one page fetch.
 */
package com.dorvonor.carrier.data

data class MobileShipmentPageRequest(
    val identity: MobileShipmentPageIdentity,
    val accountRequestId: String,
    val generation: Long,
    val direction: MobileShipmentPageDirection,
    val cursor: String?,
)
