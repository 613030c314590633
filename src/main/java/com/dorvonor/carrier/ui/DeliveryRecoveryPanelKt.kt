/*
 * Renders a Compose panel for reconciling deliveries and station check-ins that were left pending.
 * Each list is read once from its store or journal into snapshot state that the UI draws from.
 * Delivery rows open a confirmation dialog through `selected`. Station rows and both QR scan
 * buttons share `stationCandidate`, which the scanner's result callback later compares with the
 * scanned payload. The `busy`, `error` and `done` flags, together with any open dialog, decide
 * whether the confirmation buttons are enabled.
 */
package com.dorvonor.carrier.ui

import android.app.Activity
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dorvonor.carrier.QrScannerActivity
import com.dorvonor.carrier.data.DeliveryRecoveryStore
import com.dorvonor.carrier.data.RecoverableDelivery
import com.dorvonor.carrier.data.StationVerificationJournal
import com.dorvonor.carrier.data.StationVerificationScope
import com.dorvonor.carrier.domain.ServerConfig
import kotlinx.coroutines.CoroutineScope

// Lists deliveries left in the accepted state and offers the actions to reconcile them:
// server re-check, explicit completion, station re-verification, QR scan and manual entry.
@Composable
private fun DeliveryRecoveryContent(
    store: DeliveryRecoveryStore,
    journal: StationVerificationJournal,
    config: ServerConfig,
    networkAvailable: Boolean,
    scope: CoroutineScope,
    guard: DeliveryRecoveryConnectionGuard,
    onDone: () -> Unit
) {
    val context = LocalContext.current
    // `remember` keeps this snapshot list across recompositions, so `store.load()` is not called
    // again each time the panel redraws.
    val deliveries = remember { mutableStateListOf<RecoverableDelivery>().apply { addAll(store.load()) } }
    val stations = remember {
        mutableStateListOf<StationVerificationScope>().apply { addAll(journal.load()) }
    }
    // A non-null value here is what opens the delivery confirmation dialog further down.
    var selected by remember { mutableStateOf<RecoverableDelivery?>(null) }
    // Both scan buttons set this before launching the scanner, and the result callback matches the
    // payload against it. Because `activeStationPending` also reads it, setting it can open the
    // station dialog when the trip is in `stations`.
    var stationCandidate by remember { mutableStateOf<StationVerificationScope?>(null) }
    var manualEntry by remember { mutableStateOf<RecoverableDelivery?>(null) }
    // While any of these three is set, the delivery and station confirm buttons are disabled. An
    // error is cleared only when the next scanner result arrives.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var done by remember { mutableStateOf<String?>(null) }
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        error = null
        // Only an OK result that carries the payload extra yields a string. A cancelled scan or a
        // missing extra ends the callback with the error already cleared.
        val raw = if (result.resultCode == Activity.RESULT_OK) {
            result.data?.getStringExtra(QrScannerActivity.EXTRA_PAYLOAD)
        } else {
            null
        }
        if (raw == null) return@rememberLauncherForActivityResult
        try {
            // Parsing may throw. The catch below shows the same message as a mismatch, so a
            // malformed code and a wrong station look identical to the user.
            val payload = SignedLifecyclePayload.parse(raw)
            val current = stationCandidate
            // All three ids must be equal. With no candidate the `let` yields null, and `== true`
            // turns that into false. For example, the same station and trip with a different
            // manifest id is rejected.
            val currentMatches = current?.let {
                it.binding.stationId == payload.stationId && it.binding.tripId == payload.tripId && it.binding.manifestId == payload.manifestId
            } == true
            if (currentMatches) {
                // A true `currentMatches` already implies `current` is non-null, so this check
                // only narrows the type.
                val target = requireNotNull(current) { "current station" }
                // When offline, a matching scan is not verified. It only sets an error, which the
                // user must rescan to clear.
                if (networkAvailable) {
                    verify(target)
                } else {
                    error = "네트워크가 연결되면 기존 스테이션 체크인을 완료합니다."
                }
            } else {
                error = "인증된 스테이션 QR 코드만 사용할 수 있습니다."
            }
        } catch (e: Exception) {
            error = "인증된 스테이션 QR 코드만 사용할 수 있습니다."
        }
    }
    // The selection survives only while some delivery shares its `tripId`. Otherwise `selected` is
    // reset to null during composition. For example, if `selected` holds trip 7 and the deliveries
    // only hold trip 3, the dialog stays closed.
    val pending = selected
    val activePending = pending?.takeIf { item ->
        deliveries.any { it.run.session.tripId == item.run.session.tripId }
    } ?: pending?.let { selected = null; null }
    val stationPending = stationCandidate
    // Same rule as for deliveries, but matched against the station journal's trip ids.
    val activeStationPending = stationPending?.takeIf { item ->
        stations.any { it.binding.tripId == item.binding.tripId }
    } ?: stationPending?.let { stationCandidate = null; null }
    Column {
        Text("접수완료 상태로 끝난 배송이 있습니다")
        Spacer(Modifier.height(8.dp))
        Text(
            "서버 상태를 독립 확인한 뒤 자동으로 정리합니다. 수동 정리는 명시적 여행 선택과 1분 확인을 요구합니다.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        if (!networkAvailable) {
            Spacer(Modifier.height(8.dp))
            Text("네트워크 연결 후 서명된 이전 서류를 확인할 수 있습니다.")
        }
        error?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        done?.let {
            Spacer(Modifier.height(8.dp))
            Text(it)
        }
        deliveries.forEach { item ->
            Spacer(Modifier.height(8.dp))
            Card(Modifier.fillMaxWidth()) {
                Text(item.run.destination.label, Modifier.padding(12.dp))
            }
            // This button has no enabled condition, so it stays usable while a dialog or message
            // is shown.
            TextButton(onClick = { reconcileCompleted(item) }) {
                Text("서버 상태 다시 확인")
            }
            // The button is disabled while work is busy, a message is shown or a delivery dialog
            // is already open, so a second selection cannot replace the first.
            Button(
                enabled = !busy && error == null && done == null && activePending == null,
                onClick = { selected = item }
            ) {
                // A delivery that already has a completion gets the "re-check earlier request"
                // wording instead of first-time confirmation.
                Text(if (item.completion == null) "이전 배송 완료 확인" else "이전 완료 요청 다시 확인")
            }
            TextButton(onClick = { verify(item.scope) }) {
                Text("기존 스테이션 체크인 재확인")
            }
            // The candidate is assigned before launching so the callback compares the scan with
            // this delivery's scope.
            TextButton(onClick = {
                stationCandidate = item.scope
                launcher.launch(Intent(context, QrScannerActivity::class.java))
            }) {
                Text("스테이션 QR 코드 스캔")
            }
            TextButton(onClick = { manualEntry = item }) {
                Text("접수완료 배송 확인 입력")
            }
        }
        stations.forEach { item ->
            Spacer(Modifier.height(8.dp))
            Card(Modifier.fillMaxWidth()) {
                Text(
                    "스테이션 체크인이 보류 중입니다\n운송 ${item.binding.tripId}",
                    Modifier.padding(12.dp)
                )
            }
            // The gate uses `activeStationPending`, so opening the station dialog by scanning
            // disables re-verification on every station row.
            TextButton(
                enabled = !busy && error == null && done == null && activeStationPending == null,
                onClick = { verify(item) }
            ) {
                Text("기존 스테이션 체크인 재확인")
            }
            TextButton(onClick = {
                stationCandidate = item
                launcher.launch(Intent(context, QrScannerActivity::class.java))
            }) {
                Text("스테이션 QR 코드 스캔")
            }
        }
        activePending?.let { delivery ->
            AlertDialog(
                onDismissRequest = { selected = null },
                confirmButton = {
                    TextButton({
                        // `selected` is cleared first so the dialog closes on the next
                        // recomposition, whatever `complete` does.
                        selected = null
                        complete(delivery)
                    }) { Text("확인") }
                },
                dismissButton = {
                    TextButton({ selected = null }) { Text("취소") }
                },
                title = {
                    Text(
                        if (delivery.completion == null) "물품을 실제로 전달하셨나요?"
                        else "이전 완료 요청을 다시 확인할까요?"
                    )
                },
                text = {
                    Text(
                        "${delivery.run.destination.label}\n${delivery.run.cargo.description} · " +
                            "${delivery.run.cargo.quantity ?: ""} ${delivery.run.cargo.unit ?: ""}\n" +
                            "운송 ${delivery.run.session.tripId}\n\n" +
                            "도착 인증만으로 물품 인계가 완료되지는 않습니다. 위 물품을 실제로 전달한 경우에만 확인하세요. GPS는 시작하지 않습니다."
                    )
                }
            )
        }
        // This dialog only acknowledges the message. Confirming clears `stationCandidate`, so a QR
        // result that arrives afterwards finds no candidate and is rejected.
        activeStationPending?.let { station ->
            AlertDialog(
                onDismissRequest = { stationCandidate = null },
                confirmButton = {
                    TextButton({ stationCandidate = null }) {
                        Text("확인")
                    }
                },
                title = { Text("기존 스테이션 체크인을 확인해야 합니다") },
                text = {
                    Text(
                        "발송 경로를 시작할 수 없습니다. 아래 배송의 스테이션 체크인 QR 코드를 받아 서버에서 확인한 뒤 발송 경로를 시작하세요."
                    )
                }
            )
        }
    }
}
