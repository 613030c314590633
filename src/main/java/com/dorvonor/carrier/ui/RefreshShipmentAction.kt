/*
 * Refreshes a chosen shipment by handing its scope's shipmentId, with the authority state,
 * journal, server settings, ids and API, to refreshShipment.
 */
package com.dorvonor.carrier.ui

import androidx.compose.runtime.MutableState
import com.dorvonor.carrier.data.MobileAuthority
import com.dorvonor.carrier.data.MobileCustodyApi
import com.dorvonor.carrier.data.MobileCustodyJournal
import com.dorvonor.carrier.data.MobileShipment
import com.dorvonor.carrier.domain.ServerConfig

/**
 * Returns whatever refreshShipment returns; nullable server, organizationId and deviceId are
 * passed on unchecked.
 */
internal suspend fun refreshSelectedShipment(
    shipment: MobileShipment,
    authority: MutableState<MobileAuthority?>,
    journal: MobileCustodyJournal,
    server: ServerConfig?,
    organizationId: String?,
    deviceId: String?,
    api: MobileCustodyApi
) = refreshShipment(
    authority, journal, server, organizationId,
    deviceId, api, shipment.scope.shipmentId
)
