/*
 * Refreshes one shipment by passing its scope's shipment id, together with the caller's authority,
 * journal, server and device values, to refreshShipment.
 */
package com.dorvonor.carrier.ui

import androidx.compose.runtime.MutableState
import com.dorvonor.carrier.data.MobileAuthority
import com.dorvonor.carrier.data.MobileCustodyApi
import com.dorvonor.carrier.data.MobileCustodyJournal
import com.dorvonor.carrier.data.MobileShipment
import com.dorvonor.carrier.domain.ServerConfig

private suspend fun refreshShipmentForScope(
    shipment: MobileShipment,
    authority: MutableState<MobileAuthority?>,
    journal: MobileCustodyJournal,
    server: ServerConfig,
    organizationId: String,
    deviceId: String,
    api: MobileCustodyApi,
) {
    // Only shipment.scope.shipmentId is read from the shipment.
    refreshShipment(authority, journal, server, organizationId, deviceId, api, shipment.scope.shipmentId)
}
