/*
 * Fetches the full shipment for a summary from the custody API, authorized by the authority and
 * account token; only the summary's scope.shipmentId is sent.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileAuthority
import com.dorvonor.carrier.data.MobileCustodyApi
import com.dorvonor.carrier.data.MobileShipment
import com.dorvonor.carrier.data.MobileShipmentSummary

internal suspend fun loadShipmentDetail(
    api: MobileCustodyApi,
    authority: MobileAuthority,
    account: MobileAccount,
    summary: MobileShipmentSummary,
): MobileShipment = api.shipment(authority, account.token, summary.scope.shipmentId)
