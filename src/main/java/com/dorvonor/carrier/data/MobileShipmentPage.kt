/*
 * Holds one fetched page of shipment summaries, with the cursor that requested it and the cursor
 * for the next page.
 */
package com.dorvonor.carrier.data

data class MobileShipmentPage(
    val identity: MobileShipmentPageIdentity,
    val requestCursor: String?,
    val items: List<MobileShipmentSummary>,
    val nextCursor: String?,
    val observedAt: Long,
)
