/*
 * Shows the arrival step only while there is an active session that is neither preparing to resume
 * nor already delivered. A scan starts the scanner activity, and its payload goes to verify, which
 * runs a StationTokenVerification in this composable's coroutine scope. The in-flight flag, the
 * pending verification and the message are state holders shared with that verification. verify
 * sets the flag and the message before launching, and the verification receives the same holders
 * to update. A LaunchedEffect keyed on the session and the server address hands the journal and
 * the pending holder to restorePendingStationVerification. When that holder is non-null, a second
 * button calls verify with an empty token.
 */
package com.dorvonor.carrier.ui

import android.app.Activity
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dorvonor.carrier.QrScannerActivity
import com.dorvonor.carrier.data.PendingStationVerification
import com.dorvonor.carrier.data.SavedTrackingConfiguration
import com.dorvonor.carrier.data.StationApiClient
import com.dorvonor.carrier.data.StationVerificationJournal
import com.dorvonor.carrier.domain.BuildServerEndpoint
import com.dorvonor.carrier.domain.VerifiedStationArrivalProof
import com.dorvonor.carrier.tracking.TrackingRuntimeState
import kotlinx.coroutines.launch

/**
 * The station arrival step of a running delivery: scans the station's QR (QrScannerActivity,
 * purpose STATION), verifies it with the server through StationTokenVerification and hands the
 * proof to onVerifiedArrivalProof, which enables the delivery's completion.
 */
@Composable
internal fun StationArrivalSection(
    runtime: TrackingRuntimeState,
    initialConfiguration: SavedTrackingConfiguration,
    serverUrl: MutableState<String>,
    serverToken: String,
    onVerifiedArrivalProof: (VerifiedStationArrivalProof) -> Unit,
    verifiedStationProof: MutableState<VerifiedStationArrivalProof?>,
    stationVerificationMessage: MutableState<String>,
) {
    // These returns come before any remember call, so when the session ends or a delivery time is
    // set, the section leaves the composition and all its remembered state is dropped.
    val session = runtime.activeSession ?: return
    if (runtime.preparingResume || runtime.deliveredAtEpochMillis != null) return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on context, so the encrypted journal is rebuilt only when the local context changes.
    // It is always built from the application context.
    val verificationJournal = remember(context) { StationVerificationJournal.encrypted(context.applicationContext) }
    val stationApi = remember { StationApiClient() }
    // Both holders are keyed on the session, so a new session starts with no pending verification
    // and no verification in flight.
    val pendingStationVerification = remember(session) { mutableStateOf<PendingStationVerification?>(null) }
    val stationVerificationInFlight = remember(session) { mutableStateOf(false) }

    // The effect reads the latest runtime through this holder, so a changed runtime does not
    // restart the effect. Only a new session or server address does.
    val runtimeState = rememberUpdatedState(runtime)
    LaunchedEffect(session, serverUrl.value) {
        restorePendingStationVerification(runtimeState, serverUrl, verificationJournal, initialConfiguration,
            pendingStationVerification, stationVerificationMessage)
    }

    // Recreated on each composition, so it captures the current session, token and callbacks. It
    // never clears the in-flight flag itself; it hands that holder to StationTokenVerification.
    fun verify(qrToken: String) {
        // The flag is set on the main thread before the coroutine starts, so a second scan result
        // or tap arriving before the first call finishes is dropped here.
        if (stationVerificationInFlight.value) return
        stationVerificationInFlight.value = true
        stationVerificationMessage.value = "거점 QR을 서버에서 확인하는 중입니다."
        scope.launch {
            // The server address is validated from its value at launch time, and the request token
            // is trimmed. A blank address therefore reaches the verification as a failed endpoint
            // rather than being refused here.
            StationTokenVerification(
                endpoint = BuildServerEndpoint.validate(serverUrl.value),
                session = session,
                initialConfiguration = initialConfiguration,
                qrToken = qrToken,
                onVerifiedStationProof = onVerifiedArrivalProof,
                verificationJournal = verificationJournal,
                pendingStationVerification = pendingStationVerification,
                stationApi = stationApi,
                requestToken = serverToken.trim(),
                stationVerificationMessage = stationVerificationMessage,
                context = context,
                verifiedStationProof = verifiedStationProof,
                stationVerificationInFlight = stationVerificationInFlight,
            ).run()
        }
    }

    // Only a RESULT_OK result with a non-blank payload is verified. A cancelled scan or an empty
    // payload leaves the message and the flags unchanged.
    val scanner = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val value = result.data?.getStringExtra(QrScannerActivity.EXTRA_PAYLOAD)
        if (result.resultCode == Activity.RESULT_OK && !value.isNullOrBlank()) verify(value.trim())
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionTitle("도착 인증")
        // The message is shown only when it is non-blank, so an empty string hides the line
        // entirely.
        if (stationVerificationMessage.value.isNotBlank()) Text(stationVerificationMessage.value)
        // The scanner is told its purpose through the "STATION" extra. The button stays disabled
        // while a verification is running.
        Button(
            onClick = {
                scanner.launch(
                    Intent(context, QrScannerActivity::class.java)
                        .putExtra(QrScannerActivity.EXTRA_PURPOSE, "STATION"),
                )
            },
            enabled = !stationVerificationInFlight.value,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("도착 거점 QR 스캔") }
        // Appears only while a pending verification is held. It passes an empty token instead of a
        // new scan, and it is disabled by the same in-flight flag.
        if (pendingStationVerification.value != null) {
            OutlinedButton(
                onClick = { verify("") },
                enabled = !stationVerificationInFlight.value,
                modifier = Modifier.fillMaxWidth(),
                content = ComposableSingletons.recheckPreviousQrLabel,
            )
        }
    }
}
