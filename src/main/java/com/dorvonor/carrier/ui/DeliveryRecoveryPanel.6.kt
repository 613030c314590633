package com.dorvonor.carrier.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dorvonor.carrier.data.DeliveryRecoveryStore
import com.dorvonor.carrier.data.RecoverableDelivery
import com.dorvonor.carrier.data.StationVerificationJournal
import com.dorvonor.carrier.data.TrackingResumeResult
import com.dorvonor.carrier.domain.ServerConfig
import com.dorvonor.carrier.update.CustodyUpdateAdmission
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Checks the locations recorded before a delivery was completed, without starting GPS sharing.
private fun reconcileCompleted(
    config: ServerConfig,
    deliveryConnection: DeliveryRecoveryConnectionGuard,
    scope: CoroutineScope,
    currentDeliveryConnection: () -> DeliveryRecoveryConnectionGuard,
    custodyRecordsLoaded: MutableState<Boolean>,
    custodyRecordsChecked: MutableState<Boolean>,
    operationInFlight: MutableState<Boolean>,
    deliveryOrganizationId: String,
    deliveryDeviceId: String,
    deliveryServer: State<ServerConfig>,
    deliveryIdentity: State<Pair<String, String>>,
    actionMessage: MutableState<String>,
    deliveryRecoveryStore: DeliveryRecoveryStore,
    stationVerificationJournal: StationVerificationJournal,
    context: Context,
    stateEpoch: MutableIntState,
    candidate: RecoverableDelivery
) {
    if (
        !recordsAvailable(
            deliveryConnection,
            currentDeliveryConnection,
            custodyRecordsLoaded,
            custodyRecordsChecked
        ) ||
        isBusy(operationInFlight) ||
        !connectionUnchanged(
            deliveryConnection,
            currentDeliveryConnection,
            deliveryOrganizationId,
            deliveryDeviceId,
            deliveryServer,
            deliveryIdentity,
            config
        ) ||
        !matches(deliveryConnection, candidate.scope)
    ) return
    // With no current credential for this run, the check is skipped silently.
    val runScopedConfig = deliveryConnection
        .withCurrentCredential(candidate.run, config) ?: return
    // Null means an update install holds admission; no work starts until it finishes or is
    // cancelled.
    val custodyWorkAdmission = CustodyUpdateAdmission.tryEnterWork()
    if (custodyWorkAdmission == null) {
        setMessage(
            actionMessage,
            "업데이트 설치를 준비 중입니다. 설치를 마치거나 취소한 뒤 업무를 계속해 주세요."
        )
        return
    }
    // Busy is set only after admission succeeds, so the early returns above can never leave the
    // flag stuck on.
    setBusy(operationInFlight, true)
    setMessage(actionMessage, "완료 전 기록한 위치만 대조합니다. GPS 위치 공유는 시작하지 않습니다.")
    // The admission is closed in invokeOnCompletion, so it is released on success, failure or
    // cancellation. Closing it any earlier would let an update install while the records are still
    // being read.
    scope.launch {
        try {
            val result = withContext(Dispatchers.IO) {
                trackingRunResumer.resumeTrackingRun(
                    recoveryStore = deliveryRecoveryStore,
                    currentJournal = stationVerificationJournal,
                    context = context,
                    runScopedConfig = runScopedConfig,
                    currentConfig = config,
                    deliveryConnection = deliveryConnection,
                    currentDeliveryConnection = currentDeliveryConnection,
                    deliveryOrganizationId = deliveryOrganizationId,
                    deliveryDeviceId = deliveryDeviceId,
                    deliveryServer = deliveryServer,
                    deliveryIdentity = deliveryIdentity
                )
            }
            // The connection can change while the IO work runs. The check is repeated so a result
            // for an old server or identity never overwrites the current message.
            if (connectionUnchanged(
                    deliveryConnection,
                    currentDeliveryConnection,
                    deliveryOrganizationId,
                    deliveryDeviceId,
                    deliveryServer,
                    deliveryIdentity,
                    config
                )
            ) {
                setMessage(
                    actionMessage,
                    when (result) {
                        is TrackingResumeResult.Delivered -> result.message
                        is TrackingResumeResult.Blocked -> result.message
                        is TrackingResumeResult.Ready -> "GPS 재개 없이 기록만 확인합니다."
                    }
                )
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine actually stops instead of reporting the
            // read-failure message.
            throw e
        } catch (e: Exception) {
            setMessage(actionMessage, "완료 전 위치 기록을 읽지 못했습니다. 미확정 기록을 보존했습니다.")
        } finally {
            setBusy(operationInFlight, false)
            // The epoch is bumped on every outcome so dependent state is re-read even after a
            // failure.
            setEpoch(stateEpoch, epochOf(stateEpoch) + 1)
        }
    }.invokeOnCompletion { custodyWorkAdmission.close() }
}
