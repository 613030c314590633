/*
 * Groups one shipment's scope, status, load and receive capabilities and receipts, tracking state,
 * and raw text.
 */
package com.dorvonor.carrier.data

data class MobileShipment(
    val scope: CustodyDraftScope,
    val status: String,
    val load: MobileCapability,
    val receive: MobileCapability,
    val tracking: MobileTracking,
    val loadReceipt: MobileReceipt?,
    val receiveReceipt: MobileReceipt?,
    val raw: String,
)
