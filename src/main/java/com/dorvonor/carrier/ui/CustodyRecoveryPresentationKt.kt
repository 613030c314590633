@file:JvmName("CustodyRecoveryPresentationKt")

package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.CustodyDraftScope
import com.dorvonor.carrier.data.MobileAttempt
import com.dorvonor.carrier.data.MobileReview
import com.dorvonor.carrier.data.MobileShipment
import com.dorvonor.carrier.domain.VerifiedStationArrivalProof
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/** Converts transport failures into recovery guidance. */
fun custodyFailureMessage(error: Exception): String = when (error) {
    is UnknownHostException, is ConnectException, is SocketTimeoutException, is SocketException ->
        "서버에 연결하지 못했습니다. 인터넷 연결을 확인한 뒤 다시 시도해 주세요. 보관된 기록은 그대로입니다."
    is SSLException ->
        "서버와 안전하게 연결하지 못했습니다. 휴대폰 날짜와 네트워크를 확인해 주세요. 보관된 기록은 그대로입니다."
    else ->
        error.message ?: "요청 결과를 확인하지 못했습니다. 보관된 기록은 그대로입니다."
}

/** Current only when the proof matches the active scope and was verified less than 30 minutes ago. */
fun custodyArrivalCurrent(proof: VerifiedStationArrivalProof?, scope: CustodyDraftScope, now: Long): Boolean =
    proof != null &&
        proof.organizationId == scope.organizationId &&
        proof.tripId == scope.tripId &&
        proof.sessionId == scope.sessionId &&
        proof.verifiedAtEpochMillis > 0 &&
        now >= proof.verifiedAtEpochMillis &&
        now - proof.verifiedAtEpochMillis < 1_800_000L

/**
 * A review must not have expired locally. A LOAD review is independent of station proof; any
 * other review must match the current proof held by this workspace.
 */
fun custodyReviewCurrent(review: MobileReview, proof: VerifiedStationArrivalProof?, now: Long): Boolean =
    now < review.expiresAt && (
        review.phase == "LOAD" ||
            (custodyArrivalCurrent(proof, review.scope, now) && review.arrivalProofId == proof?.proofId)
    )

/**
 * Resumable only while the shipment is still receivable in custody and no attempt for the same
 * scope is pending or already holds a RECEIVE receipt.
 */
fun custodyCanResumeAfterRejection(shipment: MobileShipment, attempts: List<MobileAttempt>): Boolean =
    shipment.status == "IN_CUSTODY" &&
        shipment.receiveReceipt == null &&
        shipment.tracking.status != "DELIVERED" &&
        shipment.receive.allowed &&
        attempts.none { it.scope == shipment.scope && (it.pending || it.receipt?.phase == "RECEIVE") }
