/*
 * Builds the delivery home as one scrolling list, whose form fields are remembered string states
 * seeded once from the saved configuration. Four effects keep the screen in step: a station proof
 * refresh and verification when the session or resume state changes, enrollment polling while a
 * request is pending or a recheck is asked for, reloading of registered destinations when the
 * address, token or resume epoch changes, and a snackbar for each new notice. validatedInput turns
 * the field strings into server, destination and cargo configs or a single error message, and both
 * saving and starting (through newRun) go through it. Starting needs fine location permission;
 * when it is missing, the built run waits in pendingStart until the permission result arrives.
 */
package com.dorvonor.carrier.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dorvonor.carrier.data.DeviceEnrollmentApiClient
import com.dorvonor.carrier.data.PendingDeviceEnrollment
import com.dorvonor.carrier.data.SavedTrackingConfiguration
import com.dorvonor.carrier.data.StationApiClient
import com.dorvonor.carrier.domain.BuildServerEndpoint
import com.dorvonor.carrier.domain.CargoConfig
import com.dorvonor.carrier.domain.DestinationConfig
import com.dorvonor.carrier.domain.RegisteredStationDestination
import com.dorvonor.carrier.domain.ServerConfig
import com.dorvonor.carrier.domain.TrackingRules
import com.dorvonor.carrier.domain.TrackingRunConfig
import com.dorvonor.carrier.domain.TrackingSession
import com.dorvonor.carrier.domain.VerifiedStationArrivalProof
import com.dorvonor.carrier.tracking.TrackingRuntime
import java.util.UUID

/**
 * The delivery home: connection settings and device approval, start, stop and upload of the
 * delivery's location sharing, its live status, and the arrival completion.
 */
@Composable
fun CarrierApp(
    resumeEpoch: Int,
    initialConfiguration: SavedTrackingConfiguration,
    onCreate: (TrackingRunConfig) -> Unit,
    onStartExisting: (TrackingRunConfig) -> Unit,
    onStopTracking: () -> Unit,
    onUploadNow: () -> Unit,
    onCompleteDelivery: (String) -> Unit,
    onStartCustodyHandoff: (TrackingRunConfig) -> Unit,
    onStartCustodyReceive: (TrackingRunConfig) -> Unit,
    onSaveConfiguration: (ServerConfig, DestinationConfig, CargoConfig, RegisteredStationDestination?) -> Unit,
    onSavePendingEnrollment: (PendingDeviceEnrollment) -> Unit,
    onClearPendingEnrollment: () -> Unit,
    onSaveDeviceCredential: (String, String) -> Unit,
    onVerifiedArrivalProof: (VerifiedStationArrivalProof) -> Unit,
    onSwitchDeviceRole: () -> Unit,
    onOpenDeviceSettings: () -> Unit,
    installSurfaceGeneration: String,
) = CarrierTheme {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val runtimeState = TrackingRuntime.state.collectAsState()
    // runtime is the delegated value that the UI reads. runtimeState itself is handed to the
    // helpers in the effects, so they read the state current when they run rather than a value
    // captured at launch.
    val runtime by runtimeState
    val listState = rememberLazyListState()
    val snackbarHostState = remember { SnackbarHostState() }
    // This value serves as the organization id for new sessions, for the destination lookups and
    // for the recovery and custody panels.
    val organizationId = installSurfaceGeneration
    val saved = initialConfiguration
    // These remember calls have no keys, so the fields take the saved values only on first
    // composition. A later initialConfiguration does not overwrite what the user has typed.
    val serverUrl = remember { mutableStateOf(saved.server.baseUrl) }
    val serverToken = remember { mutableStateOf(saved.server.bearerToken) }
    val destinationLabel = remember { mutableStateOf(saved.destination?.label.orEmpty()) }
    val latitude = remember { mutableStateOf(saved.destination?.latitude?.toString().orEmpty()) }
    val longitude = remember { mutableStateOf(saved.destination?.longitude?.toString().orEmpty()) }
    // With no saved destination, the radius starts as the text 100, while the name and coordinates
    // start blank.
    val radius = remember { mutableStateOf(saved.destination?.radiusMeters?.toString() ?: "100") }
    val cargoDescription = remember { mutableStateOf(saved.cargo?.description.orEmpty()) }
    val quantity = remember { mutableStateOf(saved.cargo?.quantity?.toString().orEmpty()) }
    val unit = remember { mutableStateOf(saved.cargo?.unit.orEmpty()) }
    val registeredDestination = remember { mutableStateOf(saved.registeredDestination) }
    val notice = remember { mutableStateOf<String?>(null) }
    val pendingEnrollment = remember { mutableStateOf(saved.pendingDeviceEnrollment) }
    val enrollmentMessage = remember { mutableStateOf("") }
    val enrollmentInFlight = remember { mutableStateOf(false) }
    // Only the recheck action bumps this counter. As a key of the enrollment effect, each bump
    // restarts the watch.
    val enrollmentCheck = remember { mutableIntStateOf(0) }
    // Both clients are remembered, so a single instance of each serves the whole time this home
    // stays composed.
    val enrollmentApi = remember { DeviceEnrollmentApiClient() }
    val stationApi = remember { StationApiClient() }
    // These five states are passed only to refreshRegisteredDestinations; nothing else in this
    // function writes them.
    val serverConnectionVerified = remember { mutableStateOf(false) }
    val serverAuthorizationRejected = remember { mutableStateOf(false) }
    val registeredDestinations = remember { mutableStateOf(emptyList<RegisteredStationDestination>()) }
    val registeredDestinationsLoading = remember { mutableStateOf(false) }
    val registeredDestinationsMessage = remember { mutableStateOf("") }
    val destinationQuery = remember { mutableStateOf("") }
    // The arrival proof and its message outlive the arrival row while the home's list scrolls.
    val verifiedStationProof = remember { mutableStateOf<VerifiedStationArrivalProof?>(null) }
    // Keyed on the active session, so starting or ending a delivery starts from an empty message
    // instead of the previous session's text.
    val stationVerificationMessage = remember(runtime.activeSession) { mutableStateOf("") }
    // Refresh and verification run one after the other in one coroutine, so verification sees the
    // proof the refresh just produced. A change to any key, including a new saved configuration,
    // cancels the running pass and starts over.
    LaunchedEffect(runtime.activeSession, runtime.preparingResume, runtime.stationProofRefreshRequired, saved) {
        refreshStationProof(runtimeState, verifiedStationProof, stationVerificationMessage)
        verifyStationProof(runtimeState, verifiedStationProof, context, stationVerificationMessage)
    }

    // The key is whether an enrollment is pending, not the enrollment itself. Replacing one
    // pending draft with another does not restart the watch; only starting, clearing or a recheck
    // does.
    LaunchedEffect(pendingEnrollment.value != null, enrollmentCheck.intValue) {
        lifecycleOwner.watchPendingEnrollment(
            pendingEnrollment = pendingEnrollment,
            onClearPendingDeviceEnrollment = onClearPendingEnrollment,
            onDeviceCredentialApproved = onSaveDeviceCredential,
            onPendingDeviceEnrollment = onSavePendingEnrollment,
            enrollmentMessage = enrollmentMessage,
            serverUrl = serverUrl,
            enrollmentInFlight = enrollmentInFlight,
            enrollmentApi = enrollmentApi,
            initialConfiguration = saved,
            serverToken = serverToken,
        )
    }
    // Each edit to the address or token field restarts this effect and cancels the load in
    // progress. A new resumeEpoch value also reloads the list.
    LaunchedEffect(serverUrl.value, serverToken.value, resumeEpoch) {
        refreshRegisteredDestinations(
            serverConnectionVerified, serverAuthorizationRejected, registeredDestinations, serverUrl, serverToken,
            registeredDestinationsLoading, stationApi, saved, organizationId, registeredDestinationsMessage,
        )
    }
    // A notice shows once as a snackbar and goes; a newer one (or none, on a good start) replaces it.
    LaunchedEffect(notice.value) { showLocalNotice(notice, snackbarHostState) }
    // Restarts whenever preparingResume flips; the helper reads the current runtime through
    // runtimeState.
    LaunchedEffect(runtime.preparingResume) { scrollWhenPreparingResume(listState, runtimeState) }

    // Checks run in a fixed order and the first failure is the only error returned: endpoint,
    // token presence, destination rules, then cargo description. A coordinate or radius that does
    // not parse becomes NaN rather than an error here. Any rejection of it is left to
    // TrackingRules.validateDestination; for example, a latitude typed as "abc" reaches the rules
    // as NaN.
    fun validatedInput(): ValidatedConnectionInput {
        val endpoint = BuildServerEndpoint.validate(serverUrl.value)
        val baseUrl = endpoint.normalizedUrl ?: return ValidatedConnectionInput(error = endpoint.error)
        // A token of only spaces counts as blank and fails here. A token that passes is trimmed
        // before it goes into ServerConfig.
        if (serverToken.value.isBlank()) return ValidatedConnectionInput(error = "이 휴대폰의 승인을 먼저 받아 주세요.")
        val destination = DestinationConfig(
            destinationLabel.value.trim(),
            latitude.value.toDoubleOrNull() ?: Double.NaN,
            longitude.value.toDoubleOrNull() ?: Double.NaN,
            radius.value.toDoubleOrNull() ?: Double.NaN,
        )
        // Only the first message from the destination rules is reported, even when several fail.
        TrackingRules.validateDestination(destination).firstOrNull()?.let { return ValidatedConnectionInput(error = it) }
        if (cargoDescription.value.isBlank()) return ValidatedConnectionInput(error = "물품 설명을 입력하세요.")
        // Quantity is optional: text that does not parse, such as "12 boxes", becomes null rather
        // than an error. A blank unit also becomes null.
        return ValidatedConnectionInput(
            server = ServerConfig(baseUrl, serverToken.value.trim()),
            destination = destination,
            cargo = CargoConfig(cargoDescription.value.trim(), quantity.value.toDoubleOrNull(), unit.value.trim().ifBlank { null }),
        )
    }

    // The non-null assertions below hold because the only return in validatedInput that leaves
    // error null also fills server, destination and cargo. On failure the error is shown through
    // notice and no run is built.
    fun newRun(): TrackingRunConfig? {
        val input = validatedInput()
        if (input.error != null) {
            notice.value = input.error
            return null
        }
        // Each call makes fresh random trip and session ids. The start time is taken when the run
        // is built, which happens before any permission request.
        val session = TrackingSession(
            organizationId = organizationId,
            tripId = "trip-${UUID.randomUUID()}",
            sessionId = "session-${UUID.randomUUID()}",
            startedAtEpochMillis = System.currentTimeMillis(),
        )
        return TrackingRunConfig(session, input.destination!!, input.cargo!!, input.server!!, saved.deviceId)
    }

    // Holds the built run across the system permission dialog, because the launcher's callback
    // receives only the grant results.
    val pendingStart = remember { mutableStateOf<TrackingRunConfig?>(null) }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        val run = pendingStart.value
        // Cleared before anything else, so a later permission result cannot start the same run a
        // second time.
        pendingStart.value = null
        // Only a fine-location grant starts the run. A coarse-only grant, a denial or a missing
        // parked run all end in the permission notice.
        if (run != null && grants[Manifest.permission.ACCESS_FINE_LOCATION] == true) {
            onCreate(run)
        } else {
            notice.value = "정확한 위치 권한이 있어야 배송을 시작할 수 있습니다."
        }
    }

    Scaffold(snackbarHost = { SnackbarHost(snackbarHostState) }) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            state = listState,
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                    Surface(shape = MaterialTheme.shapes.small, color = MaterialTheme.colorScheme.secondaryContainer) {
                        ComposableSingletons.deliveryUnitLabel()
                    }
                    TextButton(onClick = onOpenDeviceSettings, content = ComposableSingletons.useGuideLabel)
                    TextButton(onClick = onSwitchDeviceRole, content = ComposableSingletons.changeRoleLabel)
                }
                CarrierHeading("배송")
                BuildVersionLabel()
            }
            item {
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Each optional line below appears only when its runtime value is
                        // non-null.
                        Text(runtime.statusMessage, fontWeight = FontWeight.Medium)
                        Text("미전송 위치 ${runtime.queuedLocationCount}건")
                        runtime.lastRawLocation?.let {
                            // Shows five decimal places; for example, 37.5665012 is shown as
                            // 37.56650.
                            Text("마지막 위치 %.5f, %.5f".format(it.latitude, it.longitude))
                        }
                        runtime.lastUploadResult?.let { Text("마지막 전송: ${it.message}") }
                        // Rounds to whole metres; for example, 152.6 is shown as 153m.
                        runtime.distanceToDestinationMeters?.let { Text("도착지까지 %.0fm".format(it)) }
                        runtime.tripStatus?.let { Text("운행 상태: $it") }
                    }
                }
            }
            item {
                // Recheck bumps enrollmentCheck and so restarts the watch effect. Stop clears both
                // the in-memory enrollment and the saved one, which flips the watch's key to
                // false.
                ApprovalSection(
                    pendingEnrollment = pendingEnrollment,
                    enrollmentMessage = enrollmentMessage.value,
                    hasCredential = serverToken.value.isNotBlank(),
                    inFlight = enrollmentInFlight.value,
                    onRequest = {
                        val endpoint = BuildServerEndpoint.validate(serverUrl.value)
                        val baseUrl = endpoint.normalizedUrl
                        if (baseUrl == null) {
                            notice.value = endpoint.error
                        } else {
                            // Only the server address is validated for a request; a token is not
                            // needed yet. The draft is handed to onSavePendingEnrollment and then
                            // put in state. Putting it in state makes the watch effect's key true,
                            // which starts polling.
                            val draft = enrollmentApi.createDraft(baseUrl)
                            onSavePendingEnrollment(draft)
                            pendingEnrollment.value = draft
                        }
                    },
                    onRecheck = { enrollmentCheck.intValue += 1 },
                    onStop = {
                        pendingEnrollment.value = null
                        onClearPendingEnrollment()
                    },
                )
            }
            item {
                OutlinedTextField(serverUrl.value, { serverUrl.value = it }, Modifier.fillMaxWidth(),
                    label = ComposableSingletons.serverAddressLabel, supportingText = ComposableSingletons.defaultServerNotice)
                OutlinedTextField(serverToken.value, { serverToken.value = it }, Modifier.fillMaxWidth(),
                    label = ComposableSingletons.recoveryTokenLabel, supportingText = ComposableSingletons.autoApprovalNotice)
                // Shows the text refreshRegisteredDestinations leaves, whether a load result or an
                // error.
                if (registeredDestinationsMessage.value.isNotBlank()) Text(registeredDestinationsMessage.value)
            }
            if (registeredDestinations.value.isNotEmpty()) {
                item {
                    OutlinedTextField(destinationQuery.value, { destinationQuery.value = it }, Modifier.fillMaxWidth(),
                        label = ComposableSingletons.searchByDestinationName)
                }
                // Matching is a case-sensitive substring test on the trimmed query, so an empty
                // query lists every destination. The query only narrows the list shown, never the
                // stored one.
                items(registeredDestinations.value.filter { destinationQuery.value.trim() in it.destination.label }) { entry ->
                    OutlinedButton(onClick = {
                        registeredDestination.value = entry
                        destinationLabel.value = entry.destination.label
                        latitude.value = entry.destination.latitude.toString()
                        longitude.value = entry.destination.longitude.toString()
                        radius.value = entry.destination.radiusMeters.toString()
                    }, modifier = Modifier.fillMaxWidth()) {
                        // The check mark compares the remembered entry with each row by equality.
                        // The mark disappears once a hand edit clears registeredDestination.
                        Text(if (registeredDestination.value == entry) "✓ ${entry.destination.label}" else entry.destination.label)
                    }
                }
            }
            item {
                // Typing a name drops the registered destination, so an edited name is not saved
                // as that registered entry.
                OutlinedTextField(destinationLabel.value, {
                    destinationLabel.value = it
                    registeredDestination.value = null
                }, Modifier.fillMaxWidth(), label = ComposableSingletons.destinationNameLabel)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(latitude.value, { latitude.value = it }, Modifier.weight(1f), label = { Text("위도") })
                    OutlinedTextField(longitude.value, { longitude.value = it }, Modifier.weight(1f), label = { Text("경도") })
                }
                OutlinedTextField(radius.value, { radius.value = it }, Modifier.fillMaxWidth(),
                    label = ComposableSingletons.arrivalRadiusLabel, supportingText = ComposableSingletons.arrivalRadiusRange)
                // The registered destination is cleared even when no fix was found and the
                // coordinates stayed as they were.
                OutlinedButton(onClick = {
                    pinCurrentLocation(context, latitude, longitude, notice)
                    registeredDestination.value = null
                }, content = ComposableSingletons.pinCurrentLocationLabel)
                OutlinedTextField(cargoDescription.value, { cargoDescription.value = it }, Modifier.fillMaxWidth(),
                    label = ComposableSingletons.itemDescriptionLabel)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(quantity.value, { quantity.value = it }, Modifier.weight(1f), label = ComposableSingletons.quantityLabel)
                    OutlinedTextField(unit.value, { unit.value = it }, Modifier.weight(1f), label = ComposableSingletons.unitLabel)
                }
                // Saving passes the chosen registered destination, or null after a hand edit. A
                // successful save clears any notice still showing.
                Button(onClick = {
                    val input = validatedInput()
                    if (input.error != null) {
                        notice.value = input.error
                    } else {
                        onSaveConfiguration(input.server!!, input.destination!!, input.cargo!!, registeredDestination.value)
                        notice.value = null
                    }
                }, modifier = Modifier.fillMaxWidth(), content = ComposableSingletons.saveServerSettingsLabel)
            }
            item {
                val session = runtime.activeSession
                if (session == null) {
                    // newRun has already put any validation error in notice before returning null.
                    // A run that does build clears notice before the permission check.
                    Button(onClick = {
                        val run = newRun() ?: return@Button
                        notice.value = null
                        if (PermissionSnapshot.read(context).hasFineLocation) {
                            onCreate(run)
                        } else {
                            // Both fine and coarse location are requested, but the callback above
                            // starts the run only if fine location is granted.
                            pendingStart.value = run
                            permissionLauncher.launch(
                                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                            )
                        }
                    }, modifier = Modifier.fillMaxWidth(), content = ComposableSingletons.startDeliveryLabel)
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        val proof = verifiedStationProof.value
                        // Completion is enabled only once a verified proof is held. Only the
                        // proof's id is passed on.
                        Button(
                            onClick = { proof?.let { onCompleteDelivery(it.proofId) } },
                            enabled = proof != null,
                            modifier = Modifier.fillMaxWidth(),
                            content = ComposableSingletons.itemDeliveredLabel,
                        )
                        OutlinedButton(onClick = onUploadNow, modifier = Modifier.fillMaxWidth(), content = ComposableSingletons.retrySyncLabel)
                        OutlinedButton(onClick = onStopTracking, modifier = Modifier.fillMaxWidth()) { Text("배송 종료 · 위치 공유 중지") }
                    }
                }
            }
            // Station arrival proof of the running delivery
            item(key = "station-arrival") {
                // This section shares verifiedStationProof and its message with the proof effect
                // at the top. That way the proof survives this item leaving composition while the
                // list scrolls.
                StationArrivalSection(runtime, saved, serverUrl, serverToken.value, onVerifiedArrivalProof,
                    verifiedStationProof, stationVerificationMessage)
            }
            // Deliveries left unfinished by a restart (verify, complete, resume)
            item(key = "delivery-recovery") {
                // These panels take saved.server, the saved configuration rather than the fields
                // being edited. Unsaved edits to the address or token do not reach them.
                DeliveryRecoveryPanel(
                    server = saved.server,
                    organizationId = organizationId,
                    deviceId = saved.deviceId,
                    activeSession = runtime.activeSession,
                    refreshKey = resumeEpoch,
                    onProofSaved = onVerifiedArrivalProof,
                    onResumeTracking = onStartExisting,
                )
            }
            item(key = "mobile-custody") {
                // The server is passed only when both its address and token are non-blank;
                // otherwise the panel gets null. The custody handoff start serves both a saved
                // receipt and a resume.
                MobileCustodyPanel(
                    server = saved.server.takeIf { it.baseUrl.isNotBlank() && it.bearerToken.isNotBlank() },
                    organizationId = organizationId,
                    deviceId = saved.deviceId,
                    stationProof = saved.verifiedStationProof,
                    onPauseForReceipt = onStartCustodyReceive,
                    onReceiptSaved = onStartCustodyHandoff,
                    onStopForRecovery = onStopTracking,
                    onResume = onStartCustodyHandoff,
                    onVerifiedArrivalProof = onVerifiedArrivalProof,
                    onPageNavigation = { scrollToMobileCustodyItem(listState) },
                )
            }
            // The running trip's route map, the custody shipment's road plan and journey
            item { CustodyTripSection(saved.server, saved.deviceId, runtime) }
            item(content = ComposableSingletons.permissionDiagnosisTitle)
            item {
                // The permission snapshot is re-read only when resumeEpoch changes, not on every
                // recomposition.
                val permissions = remember(resumeEpoch) { PermissionSnapshot.read(context) }
                Text("위치: ${permissions.summary} · 알림: ${permissions.notificationSummary}")
                OutlinedButton(onClick = {
                    context.startActivity(
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null)),
                    )
                }, content = ComposableSingletons.openAppPermissionLabel)
                OutlinedButton(onClick = {
                    context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                }, content = ComposableSingletons.openDeviceLocationLabel)
                OutlinedButton(onClick = {
                    context.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                }, content = ComposableSingletons.openBatteryOptimizationLabel)
                // This calls onOpenDeviceSettings, the same callback as the guide button in the
                // header.
                TextButton(onClick = onOpenDeviceSettings, content = ComposableSingletons.startOverLabel)
            }
            item(content = ComposableSingletons.personalInfoNotice)
        }
    }
}

@Composable
private fun ApprovalSection(
    pendingEnrollment: MutableState<PendingDeviceEnrollment?>,
    enrollmentMessage: String,
    hasCredential: Boolean,
    inFlight: Boolean,
    onRequest: () -> Unit,
    onRecheck: () -> Unit,
    onStop: () -> Unit,
) = Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
    // With an enrollment pending, the section offers only recheck and stop, and recheck is
    // disabled while a check is in flight. With none pending, it shows the approval status and a
    // request button.
    SectionTitle("단말 승인")
    if (enrollmentMessage.isNotBlank()) Text(enrollmentMessage)
    if (pendingEnrollment.value != null) {
        OutlinedButton(onClick = onRecheck, enabled = !inFlight, content = ComposableSingletons.recheckApprovalLabel)
        OutlinedButton(onClick = onStop, content = ComposableSingletons.stopApprovalCheckLabel)
    } else {
        // hasCredential reflects only whether the token field is non-blank.
        Text(if (hasCredential) "이 휴대폰은 승인되었습니다." else "관리자 승인 전에는 배송을 시작할 수 없습니다.")
        OutlinedButton(onClick = onRequest, content = ComposableSingletons.requestReapprovalLabel)
    }
}

/** A section's title in the delivery and station screens. */
@Composable
internal fun SectionTitle(text: String) {
    Text(text, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Black)
}

/**
 * The lint suppression covers the getLastKnownLocation calls, which run only after
 * PermissionSnapshot reports some location permission.
 */
@SuppressLint("MissingPermission")
private fun pinCurrentLocation(
    context: Context,
    latitude: MutableState<String>,
    longitude: MutableState<String>,
    notice: MutableState<String?>,
) {
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // GPS is tried first and the network provider second; coarse permission alone is enough to
    // try. These are cached last-known fixes, and no fresh location is requested.
    val fix = if (PermissionSnapshot.read(context).hasAnyLocation) {
        manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            ?: manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
    } else {
        null
    }
    // With no fix, or no permission, the fields keep their values and only the notice changes.
    if (fix == null) {
        notice.value = "현재 위치를 확인할 수 없습니다. 위치 권한과 GPS를 확인해 주세요."
    } else {
        latitude.value = fix.latitude.toString()
        longitude.value = fix.longitude.toString()
    }
}
