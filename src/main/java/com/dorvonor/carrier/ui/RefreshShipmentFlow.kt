/*
 * Re-reads a single shipment, identified by its scope's shipment id, by delegating to
 * refreshShipment with the same authority, journal, server and device context. Whatever
 * refreshShipment returns is ignored here.
 */
package com.dorvonor.carrier.ui

import androidx.compose.runtime.MutableState
import com.dorvonor.carrier.data.MobileAuthority
import com.dorvonor.carrier.data.MobileCustodyApi
import com.dorvonor.carrier.data.MobileCustodyJournal
import com.dorvonor.carrier.data.MobileShipment
import com.dorvonor.carrier.domain.ServerConfig

internal suspend fun refreshShipmentFlow(
    shipment: MobileShipment,
    authority: MutableState<MobileAuthority?>,
    journal: MobileCustodyJournal,
    server: ServerConfig,
    organizationId: String,
    deviceId: String,
    api: MobileCustodyApi,
) {
    refreshShipment(
        authority,
        journal,
        server,
        organizationId,
        deviceId,
        api,
        shipment.scope.shipmentId,
    )
}
