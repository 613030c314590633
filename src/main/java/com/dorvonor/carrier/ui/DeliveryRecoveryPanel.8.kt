package com.dorvonor.carrier.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat
import com.dorvonor.carrier.data.PendingStationVerification
import com.dorvonor.carrier.data.RecoverableDelivery
import com.dorvonor.carrier.data.StationVerificationScope
import com.dorvonor.carrier.domain.ServerConfig
import com.dorvonor.carrier.domain.TrackingRunConfig

// Helpers of the delivery recovery card: small state setters and getters and the
// composable content pieces (details text, resume and cancel buttons).
private fun clearSelectedDelivery(state: MutableState<RecoverableDelivery?>) {
    state.value = null
}

private fun clearActiveDelivery(state: MutableState<RecoverableDelivery?>) {
    state.value = null
}

@Composable
private fun deliveryDetailsText(delivery: RecoverableDelivery) {
    // A null quantity or unit prints as empty text, leaving only the separating space after the
    // cargo description.
    val description = delivery.run.destination.label +
        "\n${delivery.run.cargo.description} · ${delivery.run.cargo.quantity ?: ""} " +
        "${delivery.run.cargo.unit.orEmpty()}" +
        "\n운송 ${delivery.run.session.tripId}" +
        "\n\n기존 인증·완료·미전송 기록을 서버와 먼저 확인합니다. 재개 가능한 배송에 한해 지금부터 GPS를 다시 수집합니다. 끊겼던 시간의 위치를 만들어 넣지 않습니다."
    Text(description)
}

@Composable
private fun resumeButton(
    recoveryConnectionGuard: DeliveryRecoveryConnectionGuard,
    delivery: RecoverableDelivery,
    config: ServerConfig,
    recoveryConnectionGuardProvider: () -> DeliveryRecoveryConnectionGuard,
    currentServerConfig: State<ServerConfig>,
    currentStationPair: State<Pair<String, String>>,
    stationCode: String,
    stationLabel: String,
    context: Context,
    onStartTracking: (ServerConfig) -> Unit,
    locationPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    pendingDeliveryState: MutableState<RecoverableDelivery?>,
    nativeRuntimeLoadFailedState: MutableState<Boolean>,
    recordListLoadedState: MutableState<Boolean>,
    pendingLocationRequestState: MutableState<Any?>,
    toKoreanMessageErrorState: MutableState<Any?>,
    pendingTrackingConfigState: MutableState<TrackingRunConfig?>
) {
    // Clicking always clears the pending delivery first, so a failed check or a null config closes
    // the card without resuming and without any message from this handler.
    TextButton(
        onClick = {
            val currentRecoveryConnectionGuard = recoveryConnectionGuard
            pendingDeliveryState.value = null
            val recoveryConfig = currentRecoveryConnectionGuard.withCurrentCredential(delivery.run, config)
            // Resume only with a current credential, available records and an unchanged connection;
            // without location permission the config is kept until the permission result arrives.
            if (
                recoveryConfig != null &&
                recordsAvailable(
                    currentRecoveryConnectionGuard,
                    recoveryConnectionGuardProvider,
                    nativeRuntimeLoadFailedState,
                    recordListLoadedState
                ) &&
                connectionUnchanged(
                    currentRecoveryConnectionGuard,
                    recoveryConnectionGuardProvider,
                    stationCode,
                    stationLabel,
                    currentServerConfig,
                    currentStationPair,
                    config
                )
            ) {
                // Only fine location counts here, so a coarse-only grant still triggers the
                // permission request.
                val needsPermission =
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED
                if (needsPermission) {
                    // The config is stored before the permission request so that the permission
                    // result can continue the resume; nothing else keeps it past this click.
                    pendingTrackingConfigState.value = recoveryConfig
                    // Both fine and coarse are requested, so the user can pick either precision in
                    // the system dialog.
                    locationPermissionLauncher.launch(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        )
                    )
                } else {
                    // The guard passed here is the one captured when the click began, so a guard
                    // swapped in later is reached only through the provider.
                    beginResume(
                        currentRecoveryConnectionGuard,
                        onStartTracking,
                        context,
                        recoveryConnectionGuardProvider,
                        nativeRuntimeLoadFailedState,
                        recordListLoadedState,
                        stationCode,
                        stationLabel,
                        currentServerConfig,
                        currentStationPair,
                        pendingLocationRequestState,
                        toKoreanMessageErrorState,
                        recoveryConfig
                    )
                }
            }
        }
    ) {
        resumeLabel()
    }
}

@Composable
private fun deliveryCancelButton(pendingDeliveryState: MutableState<RecoverableDelivery?>) {
    // Cancel clears only the pending delivery and leaves any stored tracking config untouched.
    TextButton(onClick = { pendingDeliveryState.value = null }) { cancelLabel() }
}

/**
 * This reads the state when called, so each call returns the guard current at that moment rather
 * than one captured earlier.
 */
private fun currentGuard(recoveryConnectionGuard: State<DeliveryRecoveryConnectionGuard>) =
    recoveryConnectionGuard.value

/**
 * The guard is released when the effect leaves composition, and a new guard for the next effect is
 * not released here.
 */
private fun guardDisposeEffect(
    recoveryConnectionGuard: DeliveryRecoveryConnectionGuard,
    disposableEffectScope: DisposableEffectScope
): DisposableEffectResult = disposableEffectScope.onDispose {
    recoveryConnectionGuard.release()
}

private fun readServerConfig(stateValue: State<ServerConfig>) = stateValue.value

private fun readStationPair(stateValue: State<Pair<String, String>>) = stateValue.value

private fun writeDeliveries(
    state: MutableState<List<RecoverableDelivery>>,
    deliveries: List<RecoverableDelivery>
) {
    state.value = deliveries
}

private fun writePendingVerifications(
    state: MutableState<List<PendingStationVerification>>,
    verifications: List<PendingStationVerification>
) {
    state.value = verifications
}

private fun writeIntState(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun writeText(state: MutableState<String>, text: String) {
    state.value = text
}

private fun writeVerificationScope(
    state: MutableState<StationVerificationScope>,
    scope: StationVerificationScope
) {
    state.value = scope
}
