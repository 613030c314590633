/*
 * Sends a pending journey plan draft to the custody API with the account's token, and returns the
 * receipt the API gives back.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileCustodyApi
import com.dorvonor.carrier.data.MobileJourneyPlanDraft
import com.dorvonor.carrier.data.MobileJourneyPlanReceipt

/**
 * Nothing is caught here, so anything journeyCommand throws reaches the caller.
 */
internal suspend fun sendJourneyPlan(
    api: MobileCustodyApi,
    account: MobileAccount,
    pendingPlan: MobileJourneyPlanDraft,
): MobileJourneyPlanReceipt = api.journeyCommand(account.token, pendingPlan)
