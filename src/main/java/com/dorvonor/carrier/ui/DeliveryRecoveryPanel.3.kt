package com.dorvonor.carrier.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat
import com.dorvonor.carrier.data.PendingStationVerification
import com.dorvonor.carrier.data.RecoverableDelivery
import com.dorvonor.carrier.data.StationVerificationScope
import com.dorvonor.carrier.domain.ServerConfig
import com.dorvonor.carrier.domain.TrackingRunConfig
import com.dorvonor.carrier.tracking.TrackingRuntime

private fun recoverableDeliveries(
    state: androidx.compose.runtime.MutableState<List<RecoverableDelivery>>
) = state.value

private fun pendingVerifications(
    state: androidx.compose.runtime.MutableState<List<PendingStationVerification>>
) = state.value

private fun readPanelFlag(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value

private fun writePanelFlag(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private val androidx.compose.runtime.MutableIntState.count: Int
    get() = intValue

private var androidx.compose.runtime.MutableState<Boolean>.resumeInProgress: Boolean
    get() = value
    set(value) { this.value = value }

private val androidx.compose.runtime.MutableState<String>.message: String
    get() = value

private val androidx.compose.runtime.MutableState<StationVerificationScope>.scope: StationVerificationScope
    get() = value

private val androidx.compose.runtime.MutableState<RecoverableDelivery?>.selected: RecoverableDelivery?
    get() = value

private val androidx.compose.runtime.MutableState<RecoverableDelivery?>.pending: RecoverableDelivery?
    get() = value

private val androidx.compose.runtime.MutableState<TrackingRunConfig?>.pendingConfig: TrackingRunConfig?
    get() = value

private fun readRecordsLoaded(
    state: androidx.compose.runtime.MutableState<Boolean>
): Boolean = state.value

private fun writeRecordsLoaded(
    state: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun readRecordsLoading(
    state: androidx.compose.runtime.MutableState<Boolean>
): Boolean = state.value

private fun writeRecordsLoading(
    state: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

/**
 * Records must be fully loaded and not reloading under the current guard, so a resume never acts
 * on a stale or half-loaded list.
 */
private fun recordsAvailable(
    guard: DeliveryRecoveryConnectionGuard,
    currentGuard: () -> DeliveryRecoveryConnectionGuard,
    loaded: MutableState<Boolean>,
    loading: MutableState<Boolean>
): Boolean = guard.isCurrent(currentGuard()) &&
    readRecordsLoaded(loaded) &&
    !readRecordsLoading(loading)

/**
 * A scope matches only when its server URL, organization and device all match the guard.
 */
private fun scopeMatches(
    guard: DeliveryRecoveryConnectionGuard,
    scope: StationVerificationScope
): Boolean = guard.matches(
    scope.serverUrl,
    scope.organizationId,
    scope.deviceId
)

// The connection is unchanged while the guard is current, the server snapshot and
// identity pair still match, and no tracking session is active.
internal fun connectionUnchanged(
    guard: DeliveryRecoveryConnectionGuard,
    currentGuard: () -> DeliveryRecoveryConnectionGuard,
    serverUrl: String,
    organizationId: String,
    serverConfig: androidx.compose.runtime.State<ServerConfig>,
    connectionPair: androidx.compose.runtime.State<Pair<String, String>>,
    expectedServerConfig: ServerConfig
): Boolean {
    if (!guard.isCurrent(currentGuard())) return false
    // The server config the run was built against must equal the current config, so a run prepared
    // before a server edit is rejected.
    if (!guard.sameServerSnapshot(expectedServerConfig, readServerConfig(serverConfig))) return false
    // The pair is compared as (serverUrl, organizationId), in that order.
    if (readConnectionPair(connectionPair) != serverUrl to organizationId) return false
    // An active tracking session counts as a changed connection, so a resume never starts
    // alongside a running session.
    return TrackingRuntime.state.value.activeSession == null
}

private fun beginResume(
    guard: DeliveryRecoveryConnectionGuard,
    onResume: ((TrackingRunConfig) -> Unit)?,
    context: android.content.Context,
    currentGuard: () -> DeliveryRecoveryConnectionGuard,
    recordsLoaded: MutableState<Boolean>,
    recordsLoading: MutableState<Boolean>,
    serverUrl: String,
    organizationId: String,
    serverConfig: androidx.compose.runtime.State<ServerConfig>,
    connectionPair: androidx.compose.runtime.State<Pair<String, String>>,
    resumeInProgress: MutableState<Boolean>,
    message: MutableState<String>,
    runConfig: TrackingRunConfig
) {
    // Every check must pass before resuming. Any failure, including a resume already in progress
    // or no onResume handler, shows the same message and returns without calling onResume.
    if (!recordsAvailable(guard, currentGuard, recordsLoaded, recordsLoading) ||
        !guard.matches(runConfig) ||
        !connectionUnchanged(
            guard,
            currentGuard,
            serverUrl,
            organizationId,
            serverConfig,
            connectionPair,
            runConfig.server
        ) ||
        resumeInProgress.resumeInProgress ||
        onResume == null
    ) {
        setMessage(message, "연결 또는 현재 배송이 변경되어 재개하지 않았습니다. 원래 배송을 다시 확인해 주세요.")
        return
    }
    // Precise location is required for arrival verification. Without it, onResume is never called.
    if (ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) != PackageManager.PERMISSION_GRANTED
    ) {
        setMessage(message, "도착 인증에 필요한 정확한 위치 권한을 허용한 뒤 다시 재개해 주세요. GPS는 시작하지 않았습니다.")
        return
    }
    // The message is set before onResume runs, so it is already showing while onResume checks the
    // server and unsent records.
    setMessage(message, "서버 기록과 미전송 기록을 먼저 확인합니다. 완료된 배송이거나 미확정 요청이 있으면 GPS를 켜지 않습니다.")
    onResume(runConfig)
}

// Permission result callback: consumes the pending run config and resumes with it if one was set.
internal fun handlePendingConfigMap(
    pendingConfig: MutableState<TrackingRunConfig?>,
    guard: DeliveryRecoveryConnectionGuard,
    onResume: ((TrackingRunConfig) -> Unit)?,
    context: Context,
    currentGuard: () -> DeliveryRecoveryConnectionGuard,
    recordsLoaded: MutableState<Boolean>,
    recordsLoading: MutableState<Boolean>,
    serverUrl: String,
    organizationId: String,
    serverConfig: State<ServerConfig>,
    connectionPair: State<Pair<String, String>>,
    resumeInProgress: MutableState<Boolean>,
    message: MutableState<String>,
    result: Map<*, *>
) {
    val runConfig = pendingConfig.value
    // The pending config is cleared before resuming, so a repeated permission callback cannot
    // resume the same run twice. beginResume rechecks the permission itself, so a denied request
    // only leaves a message and GPS stays off.
    pendingConfig.value = null
    if (runConfig != null) {
        beginResume(
            guard,
            onResume,
            context,
            currentGuard,
            recordsLoaded,
            recordsLoading,
            serverUrl,
            organizationId,
            serverConfig,
            connectionPair,
            resumeInProgress,
            message,
            runConfig
        )
    }
}
