/*
 * Fetches the journey plan for the shipment's scope and principal, then throws
 * IllegalArgumentException with a user-facing message if the server has no plan or the encrypted
 * journal still reports a pending plan request.
 */
package com.dorvonor.carrier.ui

import android.content.Context
import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileCustodyApi
import com.dorvonor.carrier.data.MobileJourneyJournal
import com.dorvonor.carrier.data.MobileShipment

internal suspend fun checkJourneyPlan(
    api: MobileCustodyApi,
    account: MobileAccount,
    fresh: MobileShipment,
    principal: String,
    context: Context,
) {
    val response = api.journey(account.token, fresh.scope, principal)
    require(response.plan != null) {
        "아래에서 편도·왕복을 선택하고 운행 방식을 저장해 주세요."
    }
    // adoptPlan runs before pending is read, so the fetched plan reaches the journal even when
    // this check then fails.
    require(
        !MobileJourneyJournal.encrypted(context.applicationContext).adoptPlan(response).pending,
    ) {
        "저장된 운행 계획 요청의 결과를 먼저 확인해 주세요."
    }
}
