/*
 * Runs the review step of a custody action: authenticate, refetch the shipment, check it still
 * matches what the user saw, pick an arrival proof, prepare a review in the journal, send it to
 * api.review and save the reply. The journal write, the network call and the save run on
 * Dispatchers.IO in that order, so the journal holds the attempt before the server sees it. A
 * failed check throws before anything is written to the journal or sent to the server. The prepare
 * flag and the notice are set only after the response has been saved.
 */
package com.dorvonor.carrier.ui

import androidx.compose.runtime.MutableState
import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileAuthority
import com.dorvonor.carrier.data.MobileCustodyApi
import com.dorvonor.carrier.data.MobileCustodyJournal
import com.dorvonor.carrier.data.MobileShipment
import com.dorvonor.carrier.domain.ServerConfig
import com.dorvonor.carrier.domain.VerifiedStationArrivalProof
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun submitCustodyReview(
    current: MobileShipment,
    phase: String,
    stationProof: VerifiedStationArrivalProof?,
    authority: MutableState<MobileAuthority?>,
    journal: MobileCustodyJournal,
    server: ServerConfig,
    organizationId: String,
    deviceId: String,
    api: MobileCustodyApi,
    authenticatedRequest: suspend (
        MutableState<MobileAuthority?>,
        MobileCustodyJournal,
        ServerConfig,
        String,
        String,
    ) -> Pair<String, MobileAccount>,
    refreshShipment: suspend (
        MutableState<MobileAuthority?>,
        MobileCustodyJournal,
        ServerConfig,
        String,
        String,
        MobileCustodyApi,
        String,
    ) -> MobileShipment,
    readScans: () -> List<String>,
    setPrepareAgain: (Boolean) -> Unit,
    setNotice: (String) -> Unit,
) {
    // Only the account is used here; the first element of the returned pair is ignored.
    val saved = authenticatedRequest(authority, journal, server, organizationId, deviceId).second
    // A profile without a principalId fails here, before the shipment is refetched.
    val principalId = requireNotNull(saved.profile?.principalId)
    val refreshed = refreshShipment(
        authority,
        journal,
        server,
        organizationId,
        deviceId,
        api,
        current.scope.shipmentId,
    )
    // Scope and status must not have changed since the screen was built, so a review is not
    // prepared for a shipment that has moved on.
    require(
        refreshed.scope == current.scope &&
            refreshed.status == current.status,
    )
    // Any phase other than LOAD is handled as a receive.
    val action = if (phase == "LOAD") refreshed.load else refreshed.receive
    require(action.allowed)
    val verifiedProof = stationProof
    // A receive needs a station proof that custodyArrivalCurrent still accepts for this scope at
    // the current time; otherwise an IllegalArgumentException is thrown.
    val arrivalProofId = if (phase == "LOAD") {
        null
    } else {
        verifiedProof?.takeIf {
            custodyArrivalCurrent(it, current.scope, System.currentTimeMillis())
        }?.proofId
            ?: throw IllegalArgumentException(
                "\uB3C4\uCC29 \uD655\uC778 \uC2DC\uAC04\uC774 \uC9C0\uB0AC\uC2B5\uB2C8\uB2E4. " +
                    "\uB3C4\uCC29\uC9C0 QR\uC744 \uB2E4\uC2DC \uCC0D\uC5B4 \uC8FC\uC138\uC694.",
            )
    }
    val attempt = withContext(Dispatchers.IO) {
        // Each run uses a new random UUID as the review id.
        journal.prepareReview(
            scope = current.scope,
            phase = phase,
            principalId = principalId,
            actionGrantId = requireNotNull(action.grantId),
            reviewId = UUID.randomUUID().toString(),
            scans = readScans(),
            arrivalProofId = arrivalProofId,
        )
    }
    val reviewed = withContext(Dispatchers.IO) {
        api.review(saved.token, phase, JSONObject(attempt.request))
    }
    // The attempt and the server's review reply are saved to the journal together.
    withContext(Dispatchers.IO) { journal.saveReview(attempt, reviewed) }
    setPrepareAgain(false)
    setNotice("실제 명세를 검토했습니다. 아직 재고를 변경하지 않았습니다.")
}
