/*
 * Holds one shipment row that MobileShipmentPageJson.parse builds after validating its scope and
 * status.
 */
package com.dorvonor.carrier.data

data class MobileShipmentSummary(
    val scope: CustodyDraftScope,
    val status: String,
    val createdAt: Long,
)
