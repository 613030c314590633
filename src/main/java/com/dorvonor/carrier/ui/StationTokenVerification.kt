/*
 * Runs a station-arrival verification for a scanned QR token and writes each step's result into
 * Compose state that the UI observes. A pending request is read from the journal and published
 * before it is sent. It is re-prepared and resent once if the server allows QR replacement. The
 * outcome is applied only if the tracked session is still active. Journal and network work runs on
 * the IO dispatcher, while the state updates happen in the caller's context.
 */
package com.dorvonor.carrier.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dorvonor.carrier.data.PendingStationVerification
import com.dorvonor.carrier.data.SavedTrackingConfiguration
import com.dorvonor.carrier.data.StationApiClient
import com.dorvonor.carrier.data.StationApiOutcome
import com.dorvonor.carrier.data.StationVerificationJournal
import com.dorvonor.carrier.data.StationVerificationScope
import com.dorvonor.carrier.domain.ServerEndpointValidator
import com.dorvonor.carrier.domain.TrackingSession
import com.dorvonor.carrier.domain.VerifiedStationArrivalProof
import com.dorvonor.carrier.tracking.TrackingRuntime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Each instance handles one verification attempt and writes into MutableState objects shared with
 * the caller, so the outcome appears only through those states and the callback.
 */
internal class StationTokenVerification(
    private val endpoint: ServerEndpointValidator.Validation,
    private val session: TrackingSession,
    private val initialConfiguration: SavedTrackingConfiguration,
    private val qrToken: String,
    private val onVerifiedStationProof: (VerifiedStationArrivalProof) -> Unit,
    private val verificationJournal: StationVerificationJournal,
    private val pendingStationVerification: MutableState<PendingStationVerification?>,
    private val stationApi: StationApiClient,
    private val requestToken: String,
    private val stationVerificationMessage: MutableState<String>,
    private val context: Context,
    private val verifiedStationProof: MutableState<VerifiedStationArrivalProof?>,
    private val stationVerificationInFlight: MutableState<Boolean>,
) {
    /**
     * Cancellation is rethrown, and any other exception becomes a generic retry message; either
     * way the in-flight flag is cleared on exit.
     */
    suspend fun run() {
        try {
                // A null normalized URL throws here and ends in the generic catch, before anything
                // is read from the journal.
                val scope = StationVerificationScope.from(
                    endpoint.normalizedUrl!!,
                    session,
                    initialConfiguration.deviceId,
                )
                var pending = withContext(Dispatchers.IO) {
                    verificationJournal.requestForScan(scope, qrToken)
                }
                // The pending request is shown before the network call, so the UI reflects it even
                // if the send fails.
                pendingStationVerification.value = pending
                var attemptOutcome = withContext(Dispatchers.IO) {
                    send(
                        stationApi,
                        endpoint,
                        requestToken,
                        session,
                        initialConfiguration,
                        pending,
                    )
                }
                // Retry once with the scanned QR token when the server allows replacing the pending one.
                if (
                    attemptOutcome is StationApiOutcome.Failure &&
                    attemptOutcome.permitsQrReplacement &&
                    qrToken.isNotBlank() &&
                    pending.token != qrToken
                ) {
                    pending = withContext(Dispatchers.IO) {
                        verificationJournal.prepare(scope, qrToken)
                    }
                    pendingStationVerification.value = pending
                    attemptOutcome = withContext(Dispatchers.IO) {
                        send(
                            stationApi,
                            endpoint,
                            requestToken,
                            session,
                            initialConfiguration,
                            pending,
                        )
                    }
                }
                // If the session changed during the network call, no result is applied; the
                // pending request stays in the journal and in state.
                if (TrackingRuntime.state.value.activeSession != session) {
                    stationVerificationMessage.value =
                        "운송이 변경되어 이전 인증 결과를 현재 배송에 적용하지 않았습니다."
                    return
                }
                when (attemptOutcome) {
                    is StationApiOutcome.Failure -> {
                        // Replaceable failures show only the server message; other failures add a
                        // note that the request was kept so it can be checked again later.
                        stationVerificationMessage.value =
                            attemptOutcome.message +
                                if (attemptOutcome.permitsQrReplacement) {
                                    ""
                                } else {
                                    " 요청은 보존했습니다. 연결·휴대폰 승인을 복구한 뒤 이전 QR 인증을 다시 확인하세요."
                                }
                        // The journal entry and the pending state are dropped only for replaceable
                        // failures; otherwise they stay for a later retry.
                        if (attemptOutcome.permitsQrReplacement) {
                            withContext(Dispatchers.IO) {
                                requireFreshProofAndClear(
                                    context = context,
                                    stationVerificationScope = scope,
                                    verificationJournal = verificationJournal,
                                    pendingStationVerification = pending,
                                )
                            }
                            pendingStationVerification.value = null
                        }
                        return
                    }
                    is StationApiOutcome.Success -> {
                        val proof = attemptOutcome.value
                        // A proof whose ids don't match the pending request and current session
                        // throws IllegalArgumentException, which the generic catch turns into the
                        // retry message, and the journal entry is kept.
                        require(
                            proof.verificationId == pending.verificationId &&
                                proof.organizationId == session.organizationId &&
                                proof.tripId == session.tripId &&
                                proof.sessionId == session.sessionId
                        )
                        // The proof is attached before it reaches the callback or state, so if
                        // attaching throws, nothing is published and the pending entry remains.
                        withContext(Dispatchers.IO) {
                            attachArrivalProof(
                                context = context,
                                stationVerificationScope = scope,
                                successfulOutcome = attemptOutcome,
                            )
                        }
                        // The proof is published before the journal is cleared, so a failure in
                        // clear still leaves the proof visible and shows the generic message.
                        onVerifiedStationProof(proof)
                        verifiedStationProof.value = proof
                        withContext(Dispatchers.IO) {
                            verificationJournal.clear(pending)
                        }
                        pendingStationVerification.value = null
                        TrackingRuntime.stationProofVerified()
                        // The completion text depends on serializedCustody: one variant asks to
                        // check boxes and quantities, the other asks to hand over the goods first.
                        stationVerificationMessage.value =
                            if (TrackingRuntime.state.value.serializedCustody) {
                                "${proof.stationLabel} 도착 인증 완료 · 상자와 수량을 확인해 인수를 진행하세요."
                            } else {
                                "${proof.stationLabel} 도착 인증 완료 · 실제 물품을 전달한 뒤 완료해 주세요."
                            }
                    }
                }
        } catch (error: CancellationException) {
            // Rethrowing keeps coroutine cancellation from being swallowed by the Exception branch
            // below.
            throw error
        } catch (error: Exception) {
            stationVerificationMessage.value =
                "인증 결과를 안전하게 저장하지 못했습니다. 이전 QR 인증을 다시 확인해 주세요."
        } finally {
            // Runs on every exit path, including the early session-change return, so the UI can
            // start another verification.
            stationVerificationInFlight.value = false
        }
    }

    private companion object {
        /**
         * Sends the token and verificationId of the given pending request, not the raw scan, so a
         * retry carries whatever the journal prepared; callers wrap it in Dispatchers.IO.
         */
        fun send(
            client: StationApiClient,
            validation: ServerEndpointValidator.Validation,
            requestToken: String,
            session: TrackingSession,
            configuration: SavedTrackingConfiguration,
            verification: PendingStationVerification,
        ): StationApiOutcome<VerifiedStationArrivalProof> = client.verify(
            validation.normalizedUrl!!,
            requestToken,
            verification.token,
            verification.verificationId,
            session,
            configuration.deviceId,
        )
    }
}
