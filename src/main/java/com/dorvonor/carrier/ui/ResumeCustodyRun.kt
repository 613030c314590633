/*
 * Restarts a shipment's active tracking run after rechecking that shipment with the server. It
 * refreshes the shipment and reads the journal's attempts, and it requires the same scope and a
 * resumable state. It then builds the run config and requires it to match the runtime's active
 * session. It stops the current run and waits for recovery confirmation. Then it either resumes at
 * once or requests location permission, leaving the run pending in permissionRun.
 */
package com.dorvonor.carrier.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.dorvonor.carrier.data.MobileAuthority
import com.dorvonor.carrier.data.MobileCustodyApi
import com.dorvonor.carrier.data.MobileCustodyJournal
import com.dorvonor.carrier.data.MobileCustodyJson
import com.dorvonor.carrier.data.MobileShipment
import com.dorvonor.carrier.domain.ServerConfig
import com.dorvonor.carrier.domain.TrackingRunConfig
import com.dorvonor.carrier.tracking.TrackingRuntime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

internal suspend fun resumeCustodyRun(
    shipment: MobileShipment,
    server: ServerConfig,
    onStopForRecovery: () -> Unit,
    context: Context,
    onResume: (TrackingRunConfig) -> Unit,
    permissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    authority: MutableState<MobileAuthority?>,
    journal: MobileCustodyJournal,
    organizationId: String,
    deviceId: String,
    api: MobileCustodyApi,
    permissionRun: MutableState<Pair<TrackingRunConfig, Boolean>?>,
    notice: MutableState<String?>,
) {
    val refreshed = refreshShipment(
        authority,
        journal,
        server,
        organizationId,
        deviceId,
        api,
        shipment.scope.shipmentId,
    )
    // The journal read runs on the IO dispatcher, and its attempts feed the rejection check below.
    val journalState = withContext(Dispatchers.IO) { journal.state() }
    require(
        refreshed.scope == shipment.scope &&
            custodyCanResumeAfterRejection(refreshed, journalState.attempts)
    ) {
        "인수 결과를 먼저 확인해 주세요. 위치 공유는 재개하지 않았습니다."
    }
    val config = MobileCustodyJson.run(refreshed.scope, server.bearerToken)
    // Only the session the tracking runtime already holds may be resumed, and a mismatch throws
    // before anything is stopped.
    require(TrackingRuntime.state.value.activeSession == config.session)
    onStopForRecovery()
    // If confirmRecovery takes longer than 8 seconds, a timeout exception ends this call after the
    // run has already been stopped.
    withTimeout(8_000) {
        confirmRecovery()
    }
    permissionRun.value = config to true
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED
    ) {
        permissionRun.value = null
        onResume(config)
    } else {
        permissions.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
    }
    notice.value = "기존 운행을 확인해 위치 공유를 재개합니다. 도착지 QR을 다시 확인해 주세요."
}
