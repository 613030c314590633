/*
 * Loads one page of shipment summaries for the catalog's principal, using the account token and
 * the request's cursor; no other field of the request is sent.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileAuthority
import com.dorvonor.carrier.data.MobileCustodyApi
import com.dorvonor.carrier.data.MobileShipmentCatalog
import com.dorvonor.carrier.data.MobileShipmentPage
import com.dorvonor.carrier.data.MobileShipmentPageRequest

internal suspend fun shipmentBrowseResult(
    api: MobileCustodyApi,
    authority: MobileAuthority,
    account: MobileAccount,
    catalog: MobileShipmentCatalog,
    request: MobileShipmentPageRequest
): MobileShipmentPage = api.shipmentSummaries(authority, account.token, catalog.identity.principalId, request.cursor)
