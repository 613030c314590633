/*
 * Refreshes the station arrival proof for the current tracking session, keeping a proof only when
 * its organization, trip and session ids match that session. The proof is read on the IO
 * dispatcher and applied only if the live tracking runtime still holds the same session and is not
 * preparing to resume; a read failure clears it and sets a retry message.
 */
package com.dorvonor.carrier.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dorvonor.carrier.domain.VerifiedStationArrivalProof
import com.dorvonor.carrier.tracking.TrackingRuntime
import com.dorvonor.carrier.tracking.TrackingRuntimeState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun verifyStationProof(
    runtime: State<TrackingRuntimeState>,
    verifiedStationProof: MutableState<VerifiedStationArrivalProof?>,
    context: Context,
    stationVerificationMessage: MutableState<String>
) {
    val session = runtime.value.activeSession
    // Without a session, or while a resume is being prepared, no proof can apply, so it is cleared
    // at once.
    if (runtime.value.preparingResume || session == null) {
        verifiedStationProof.value = null
        return
    }
    // Keep a proof only while it belongs to the active session.
    verifiedStationProof.value =
        verifiedStationProof.value
            ?.takeIf { proof ->
                proof.organizationId == session.organizationId &&
                    proof.tripId == session.tripId &&
                    proof.sessionId == session.sessionId
            }
    try {
        val proof = withContext(Dispatchers.IO) {
            loadArrivalProof(context)
        }
        // The session may change while the read suspends, so the live runtime state is compared
        // with the captured session before writing.
        val latest = TrackingRuntime.state.value
        if (latest.activeSession == session && !latest.preparingResume) {
            verifiedStationProof.value =
                proof?.takeIf { value ->
                    value.organizationId == session.organizationId &&
                        value.tripId == session.tripId &&
                        value.sessionId == session.sessionId
                }
        }
    } catch (cancellation: CancellationException) {
        // Rethrown so that cancelling the caller's coroutine is not handled as a read failure.
        throw cancellation
    } catch (_: Exception) {
        val latest = TrackingRuntime.state.value
        if (latest.activeSession == session && !latest.preparingResume) {
            verifiedStationProof.value = null
            stationVerificationMessage.value =
                "저장된 도착 인증을 읽지 못했습니다. 앱 데이터를 지우지 말고 다시 확인해 주세요."
        }
    }
}
