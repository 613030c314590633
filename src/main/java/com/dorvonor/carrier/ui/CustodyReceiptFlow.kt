/*
 * Sends a custody confirmation for a prepared attempt and records the server's receipt. The flow
 * signs in and checks that the account's principal matches the attempt. For a load, it refreshes
 * the shipment and checks its journey plan. It then checks that the review is still current
 * against the station proof and the clock. The journal prepares a draft, which is published to
 * panel memory before the confirmation JSON is posted; the response is saved as a receipt and
 * passed to the finishing step.
 */
package com.dorvonor.carrier.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dorvonor.carrier.data.MobileAttempt
import com.dorvonor.carrier.data.MobileAuthority
import com.dorvonor.carrier.data.MobileCustodyApi
import com.dorvonor.carrier.data.MobileCustodyJournal
import com.dorvonor.carrier.domain.ServerConfig
import com.dorvonor.carrier.domain.TrackingRunConfig
import com.dorvonor.carrier.domain.VerifiedStationArrivalProof
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.UUID

internal suspend fun custodyReceiptFlow(
    attempt: MobileAttempt,
    stationProof: VerifiedStationArrivalProof?,
    authority: MutableState<MobileAuthority?>,
    journal: MobileCustodyJournal,
    server: ServerConfig,
    organizationId: String,
    deviceId: String,
    memory: MobileCustodyPanelMemory,
    onPauseForReceipt: (TrackingRunConfig) -> Unit,
    api: MobileCustodyApi,
    onReceiptSaved: (TrackingRunConfig) -> Unit,
    scans: MutableState<List<String>>,
    prepareAgain: MutableState<Boolean>,
    context: Context,
    notice: MutableState<String?>,
) {
    // Only the second element of the returned pair is used; its profile and token are needed
    // below.
    val account = mobileCustodyAuthenticated(
        authority,
        journal,
        server,
        organizationId,
        deviceId,
    ).second
    // Throws IllegalArgumentException before anything is saved when the profile is null or belongs
    // to another principal.
    require(account.profile?.principalId == attempt.principalId)
    // A load goes only with the journey plan saved for the freshly read shipment.
    if (attempt.phase == "LOAD") {
        val fresh = refreshShipment(authority, journal, server, organizationId, deviceId, api, attempt.scope.shipmentId)
        withContext(Dispatchers.IO) { checkJourneyPlan(api, account, fresh, attempt.principalId, context) }
    }
    // The review must be non-null; a stale review stops the flow with a user-facing message saying
    // stock is unchanged.
    require(
        custodyReviewCurrent(
            requireNotNull(attempt.review),
            stationProof,
            System.currentTimeMillis(),
        ),
    ) { "확인 시간이 지났습니다. 도착지 QR과 상자 명세를 다시 확인해 주세요. 아직 재고는 바뀌지 않았습니다." }
    val draft = withContext(Dispatchers.IO) {
        // A new random UUID string is passed on every call.
        journal.prepareConfirmation(attempt, UUID.randomUUID().toString())
    }
    // This runs before the network call, so the draft is already published if confirm throws.
    mobileCustodyPublishSavedAttempt(memory, journal, draft)
    // Receiving pauses tracking before the confirmation is sent.
    if (attempt.phase == "RECEIVE") mobileCustodyPauseForConfirmation(
        server,
        onPauseForReceipt,
        attempt.scope,
    )
    val confirmation = withContext(Dispatchers.IO) {
        // JSONObject throws if the draft holds no confirmation text or the text is malformed.
        api.confirm(
            account.token,
            attempt.phase,
            JSONObject(
                requireNotNull(draft.confirmation),
            ),
        )
    }
    val receipt = withContext(Dispatchers.IO) {
        // This is reached only after confirm returns, so a failed send skips saving and finishing.
        journal.saveReceipt(draft, confirmation)
    }
    mobileCustodyFinishReceipt(
        server,
        onReceiptSaved,
        memory,
        journal,
        scans,
        prepareAgain,
        context,
        notice,
        authority,
        organizationId,
        deviceId,
        api,
        receipt,
    )
}
