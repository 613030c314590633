/*
 * Asks the custody API for the scope's shipment, authenticated by the account token and an
 * authority dated to when the journey response was observed.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.CustodyDraftScope
import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileAuthority
import com.dorvonor.carrier.data.MobileCustodyApi
import com.dorvonor.carrier.data.MobileJourneyResponse
import com.dorvonor.carrier.data.MobileShipment

/**
 * The authority carries the response's observedAtEpochMs as its time, not the device clock.
 */
internal suspend fun fetchDelivery(
    api: MobileCustodyApi,
    scope: CustodyDraftScope,
    response: MobileJourneyResponse,
    account: MobileAccount,
): MobileShipment = api.shipment(
    MobileAuthority(scope.organizationId, scope.authorityId, response.observedAtEpochMs),
    account.token,
    scope.shipmentId,
)
