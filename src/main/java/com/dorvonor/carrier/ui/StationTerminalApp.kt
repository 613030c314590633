/*
 * Runs the station terminal screen. With no saved enrollment it shows a registration form; once
 * configuration holds one, it shows the station's QR. The choice rests only on
 * configuration.stationEnrollment. Registration checks the server address, the enrollment code and
 * a destination built from the selected catalogue entry or the "custom" entry, in that order, then
 * runs registerStation in a coroutine with onSaveEnrollment. The QR view loops in a
 * LaunchedEffect: it asks issueStationQr for a QR, waits until the server's refresh time, retries
 * retryable failures every ten seconds, and restarts whenever the reconnect counter changes.
 */
package com.dorvonor.carrier.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.location.LocationManager
import androidx.compose.foundation.Image
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dorvonor.carrier.data.NationwideStationCatalog
import com.dorvonor.carrier.data.SavedTrackingConfiguration
import com.dorvonor.carrier.data.StationApiClient
import com.dorvonor.carrier.data.StationApiOutcome
import com.dorvonor.carrier.domain.BuildServerEndpoint
import com.dorvonor.carrier.domain.DestinationConfig
import com.dorvonor.carrier.domain.StationCatalogEntry
import com.dorvonor.carrier.domain.StationIssuedQr
import com.dorvonor.carrier.domain.StationTerminalEnrollment
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The station terminal: registers this device for one station, then shows the station's arrival
 * QR and refreshes it before it expires.
 */
@Composable
fun StationTerminalApp(
    configuration: SavedTrackingConfiguration,
    onSaveEnrollment: (StationTerminalEnrollment) -> Unit,
    onClearEnrollment: () -> Unit,
    onSwitchDeviceRole: () -> Unit,
    onOpenDeviceSettings: () -> Unit,
) = CarrierTheme {
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // Saving or clearing the enrollment through the callbacks switches between the two screens
        // only once the caller passes a configuration with the new value.
        val enrollment = configuration.stationEnrollment
        Column(Modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row {
                TextButton(onClick = onOpenDeviceSettings, content = usageGuideLabel)
                TextButton(onClick = onSwitchDeviceRole, content = changeRoleButton)
            }
            BuildVersionLabel()
            if (enrollment == null) {
                StationRegistration(configuration, onSaveEnrollment)
            } else Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                StationQr(enrollment, onClearEnrollment)
            }
        }
    }
}

@Composable
private fun StationRegistration(
    configuration: SavedTrackingConfiguration,
    onSaveEnrollment: (StationTerminalEnrollment) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val api = remember { StationApiClient() }
    val serverUrl = remember { mutableStateOf(configuration.server.baseUrl) }
    val enrollmentToken = remember { mutableStateOf("") }
    val terminalLabel = remember { mutableStateOf("") }
    // The first catalogue entry is selected by default. List.first throws if
    // NationwideStationCatalog is empty.
    val selectedStationId = remember { mutableStateOf(NationwideStationCatalog.first().stationId) }
    val customLabel = remember { mutableStateOf("") }
    // The radius is kept as text and parsed only at submit time. Text that does not parse falls
    // back to 100 in stationDestination.
    val customRadius = remember { mutableStateOf("100") }
    val registering = remember { mutableStateOf(false) }
    val notice = remember { mutableStateOf("") }
    // The catalogue gets one extra entry with the id "custom". That id is matched literally by the
    // custom fields below and by stationDestination.
    val stations = remember { NationwideStationCatalog + StationCatalogEntry("custom", "임의 위치", "직접 지정", "이 단말의 현재 위치") }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp), contentPadding = PaddingValues(bottom = 24.dp)) {
        item {
            CarrierHeading("거점 QR 단말 등록")
            OutlinedTextField(serverUrl.value, { serverUrl.value = it }, Modifier.fillMaxWidth(), label = serverAddressLabel)
            OutlinedTextField(enrollmentToken.value, { enrollmentToken.value = it }, Modifier.fillMaxWidth(),
                label = registrationCodeLabel, supportingText = registrationCodeNote)
            OutlinedTextField(terminalLabel.value, { terminalLabel.value = it }, Modifier.fillMaxWidth(), label = terminalNameLabel)
        }
        item(content = stationLocationHeader_LazyItemScope)
        // Rows are keyed through StationIdKey, so each row keeps its identity by station rather
        // than by position.
        items(stations.size, key = { StationIdKey(stations[it]) }) { index ->
            StationEnrollmentItem(index, stations, selectedStationId, registering)
        }
        item {
            // The name and radius fields exist only for the custom entry. Their values are kept
            // when another station is chosen, and they are read again if "custom" is reselected.
            if (selectedStationId.value == "custom") {
                OutlinedTextField(customLabel.value, { customLabel.value = it }, Modifier.fillMaxWidth(), label = customStationNameLabel)
                OutlinedTextField(customRadius.value, { customRadius.value = it }, Modifier.fillMaxWidth(), label = arrivalRadiusLabel)
            }
            if (notice.value.isNotBlank()) Text(notice.value, color = MaterialTheme.colorScheme.error)
            // The destination is computed on every tap, even when the address check fails first.
            // Only the first failed check sets the notice. With a bad address and a blank code,
            // only the address error is shown.
            Button(
                onClick = {
                    val endpoint = BuildServerEndpoint.validate(serverUrl.value)
                    val destination = stationDestination(context, stations, selectedStationId.value, customLabel.value, customRadius.value)
                    when {
                        endpoint.normalizedUrl == null -> notice.value = endpoint.error.orEmpty()
                        enrollmentToken.value.isBlank() -> notice.value = "거점 등록 코드를 입력하세요."
                        // Only a custom station without a GPS fix reaches this branch. For
                        // catalogue entries stationDestination never returns null.
                        destination == null -> notice.value = "현재 위치를 확인할 수 없습니다. 위치 권한과 GPS를 확인해 주세요."
                        else -> {
                            // The flag is set before launching, so the button disables at once.
                            // registerStation receives the flag and the notice holders to update
                            // when it finishes.
                            registering.value = true
                            scope.launch {
                                registerStation(
                                    configuration.deviceId, onSaveEnrollment, selectedStationId, api, endpoint, destination,
                                    enrollmentToken, terminalLabel, registering, notice,
                                )
                            }
                        }
                    }
                },
                enabled = !registering.value,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("거점 단말 등록") }
        }
    }
}

/** One station of the registration list. */
@Composable
internal fun StationOption(entry: StationCatalogEntry, selected: Boolean, enabled: Boolean, onSelect: () -> Unit) =
    Row(verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = selected, onClick = onSelect, enabled = enabled)
        Column {
            Text(entry.label)
            Text("${entry.region} · ${entry.address}", style = MaterialTheme.typography.bodySmall)
        }
    }

/**
 * The location permission is checked through PermissionSnapshot before getLastKnownLocation is
 * called.
 */
@SuppressLint("MissingPermission")
private fun stationDestination(
    context: Context,
    items: List<StationCatalogEntry>,
    stationId: String,
    customLabel: String,
    customRadius: String,
): DestinationConfig? {
    // first throws on no match. The id always comes from this same list, so it matches.
    val entry = items.first { it.stationId == stationId }
    // Uses only the last known GPS fix, which is null when there is no permission or no recent
    // fix. No new fix is requested.
    val fix = if (PermissionSnapshot.read(context).hasAnyLocation) {
        (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).getLastKnownLocation(LocationManager.GPS_PROVIDER)
    } else {
        null
    }
    // The fifteen ranges use the server's reference position; a custom station is where this
    // terminal stands.
    if (stationId != "custom") return DestinationConfig(entry.label, fix?.latitude ?: 0.0, fix?.longitude ?: 0.0, 100.0)
    fix ?: return null
    // A blank name falls back to the entry label. A radius of "250" gives 250.0, and "abc" gives
    // 100.0.
    return DestinationConfig(customLabel.trim().ifBlank { entry.label }, fix.latitude, fix.longitude, customRadius.toDoubleOrNull() ?: 100.0)
}

@Composable
private fun StationQr(enrollment: StationTerminalEnrollment, onClearEnrollment: () -> Unit) {
    val api = remember { StationApiClient() }
    val issued = remember { mutableStateOf<StationIssuedQr?>(null) }
    val message = remember { mutableStateOf("도착 확인 QR을 받는 중입니다.") }
    // This counter is a key of the effect below. Incrementing it cancels the running loop,
    // including any pending delay, and starts a fresh request.
    val reconnect = remember { mutableIntStateOf(0) }
    val confirmClear = remember { mutableStateOf(false) }
    LaunchedEffect(enrollment, reconnect.intValue) {
        while (true) {
            // The loop ends only on a non-retryable failure or when the effect is cancelled by a
            // key change or by leaving the composition.
            when (val outcome = issueStationQr(api, enrollment)) {
                is StationApiOutcome.Success -> {
                    val qr = outcome.value
                    // The wait uses two server times, so the device's own clock does not matter.
                    // With serverTime 1_700_000_000_000 and refreshAfter 1_700_000_030_000, it
                    // waits 30_000 ms. If refreshAfter is not later than serverTime, it waits
                    // 1_000 ms.
                    issued.value = qr
                    message.value = "배송 단말로 이 QR을 스캔하면 도착이 인증됩니다."
                    // The server's clock decides when to refresh; the wait is at least a second.
                    delay((qr.refreshAfterEpochMillis - qr.serverTimeEpochMillis).coerceAtLeast(1_000L))
                }
                is StationApiOutcome.Failure -> {
                    // The old QR is cleared on any failure, so no image stays on screen while the
                    // message shows the error.
                    issued.value = null
                    message.value = outcome.message
                    // After a non-retryable failure, nothing retries until the reconnect button or
                    // a new enrollment restarts the effect.
                    if (!outcome.retryable) return@LaunchedEffect
                    delay(10_000L)
                }
            }
        }
    }
    CarrierHeading(enrollment.stationLabel)
    Text(message.value)
    issued.value?.let { qr ->
        val bitmap = remember(qr.token) { qrBitmap(qr.token) }
        Image(
            bitmap.asImageBitmap(),
            contentDescription = null,
            modifier = Modifier.size(280.dp).semantics { contentDescription = "도착 확인 QR" },
        )
    }
    OutlinedButton(onClick = { reconnect.intValue += 1 }, content = reconnectNowButton)
    OutlinedButton(onClick = { confirmClear.value = true }, content = relocateOrReRegisterButton)
    // The enrollment is cleared only through the dialog's confirm button, which closes the dialog
    // before calling onClearEnrollment.
    if (confirmClear.value) {
        AlertDialog(
            onDismissRequest = { confirmClear.value = false },
            title = reRegisterPrompt,
            text = reRegisterNote,
            confirmButton = {
                TextButton(onClick = {
                    confirmClear.value = false
                    onClearEnrollment()
                }, content = clearAndReRegisterButton)
            },
            dismissButton = { TextButton(onClick = { confirmClear.value = false }, content = cancelButton) },
        )
    }
}

private fun qrBitmap(value: String): Bitmap {
    val matrix = QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, 512, 512)
    // Pixels are laid out row by row, as createBitmap expects. With a width of 512, index 1025 is
    // x = 1, y = 2.
    val pixels = IntArray(matrix.width * matrix.height) { i ->
        if (matrix.get(i % matrix.width, i / matrix.width)) Color.BLACK else Color.WHITE
    }
    return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
}
