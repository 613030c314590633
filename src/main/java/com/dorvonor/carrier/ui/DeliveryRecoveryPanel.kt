package com.dorvonor.carrier.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import com.dorvonor.carrier.data.MobileCustodyJournal
import com.dorvonor.carrier.domain.ServerConfig
import com.dorvonor.carrier.domain.TrackingRunConfig
import com.dorvonor.carrier.domain.TrackingSession
import com.dorvonor.carrier.domain.VerifiedStationArrivalProof
import kotlin.text.trimEnd

@Composable
fun DeliveryRecoveryPanel(
    server: ServerConfig,
    organizationId: String,
    deviceId: String,
    activeSession: TrackingSession?,
    refreshKey: Int,
    onProofSaved: (VerifiedStationArrivalProof) -> Unit,
    onResumeTracking: ((TrackingRunConfig) -> Unit)? = null,
    sharedJournal: MobileCustodyJournal? = null
) {
    val resolvedServer = server.baseUrl.trimEnd('/')
    val connectionGuard = remember(
        resolvedServer,
        organizationId,
        deviceId,
    ) {
        DeliveryRecoveryConnectionGuard(
            serverUrl = server.baseUrl,
            organizationId = organizationId,
            deviceId = deviceId,
        )
    }
    // Lets the supplier return the newest guard even when it is called from a callback captured
    // before recomposition.
    val currentConnectionGuard by rememberUpdatedState(connectionGuard)
    // Keyed on the guard, so the previous guard's registration is disposed whenever a new guard is
    // created.
    DisposableEffect(connectionGuard) {
        connectionGuard.registerGuardEffect(this)
    }
    // A new guard resets the content's state.
    key(connectionGuard) {
        DeliveryRecoveryContent(
            server = server,
            organizationId = organizationId,
            deviceId = deviceId,
            activeSession = activeSession,
            refreshKey = refreshKey,
            onProofSaved = onProofSaved,
            onResumeTracking = onResumeTracking,
            connectionGuard = connectionGuard,
            connectionGuardSupplier = { currentConnectionGuard },
            sharedJournal = sharedJournal,
        )
    }
}
