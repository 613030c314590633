/*
 * Reloads the pending station verification into Compose state while a tracking session is active,
 * looking it up in the journal on the IO dispatcher by normalized server URL. Any other failure
 * leaves that state unchanged and shows a message instead.
 */
package com.dorvonor.carrier.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dorvonor.carrier.data.PendingStationVerification
import com.dorvonor.carrier.data.SavedTrackingConfiguration
import com.dorvonor.carrier.data.StationVerificationJournal
import com.dorvonor.carrier.domain.BuildServerEndpoint
import com.dorvonor.carrier.tracking.TrackingRuntimeState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun restorePendingStationVerification(
    runtime: State<TrackingRuntimeState>,
    serverUrl: MutableState<String>,
    verificationJournal: StationVerificationJournal,
    initialConfiguration: SavedTrackingConfiguration,
    pendingStationVerification: MutableState<PendingStationVerification?>,
    stationVerificationMessage: MutableState<String>,
) {
    try {
        val session = runtime.value.activeSession
        val pending = if (session == null) {
            null
        } else {
            // An invalid URL gives a null normalizedUrl, so let skips the lookup and the pending
            // state becomes null.
            val endpoint = BuildServerEndpoint.validate(serverUrl.value)
            endpoint.normalizedUrl?.let { normalizedUrl ->
                withContext(Dispatchers.IO) {
                    pendingStationVerificationLookup(verificationJournal, normalizedUrl, session, initialConfiguration)
                }
            }
        }
        pendingStationVerification.value = pending
    } catch (cause: CancellationException) {
        throw cause
    } catch (_: Exception) {
        stationVerificationMessage.value =
            "이전 인증 기록을 읽지 못했습니다. 원본을 보존했으니 앱 데이터를 지우지 말고 관리자에게 확인해 주세요."
    }
}
