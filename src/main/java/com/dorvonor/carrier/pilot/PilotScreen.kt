/*
 * Drives the outdoor pilot screen from PilotStore: its states are seeded with synchronous store
 * reads, and every action funnels through refresh. refresh bumps a revision counter, rechecks
 * fine-location permission and the clock, then reloads those states with refreshPilot.
 * pollServerStatus runs for as long as the same store stays in composition and feeds the same
 * states. Server work goes through work, which lets one task run at a time via busy, turns
 * failures into the notice line and always refreshes afterwards. Live GPS is requested only
 * between ON_START and ON_STOP and only with fine permission. The run's status picks planning (no
 * run or COMPLETE), with planner and dispatch, or ACTIVE, with guidance for the next visit and
 * start and stop of PilotService.
 */
package com.dorvonor.carrier.pilot

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dorvonor.carrier.MainActivity
import com.dorvonor.carrier.domain.DestinationConfig
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** PilotActivity's content: the pilot screen in the workspace theme. */
@Composable
fun App() {
    ComposableSingletonsPilotActivityKt.`lambda--1124786238`()
}

/**
 * The outdoor pilot: connection and GPS sharing, route choice and dispatch QR, guidance and
 * visit QR during the run, verification recovery, GPX export of a finished run, run history,
 * the practice tutorial and the station list. Every panel reads PilotStore; onChanged reloads the
 * screen's copy (refreshPilot) and pollServerStatus keeps it current.
 */
@Composable
fun PilotScreen() {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val scope = rememberCoroutineScope()
    val scroll = rememberScrollState()
    // The store is created once per composition; the DisposableEffect keyed on it hands
    // StoreDisposable back as the disposal result that runs when the screen leaves composition.
    val store = remember { PilotStore(context) }
    DisposableEffect(store) { StoreDisposable(store) }

    // These states start from direct store reads so the first frame shows stored values before
    // refreshPilot or polling has run.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val snapshot = remember { mutableStateOf(store.run()) }
    val qrSuccess = remember { mutableStateOf(store.get(PilotQrSuccess.KEY)) }
    val pendingCount = remember { mutableIntStateOf(store.pendingCount()) }
    val verificationPending = remember { mutableStateOf(store.get("pending_verify") != null) }
    val history = remember { mutableStateOf(store.history()) }
    val serviceNotice = remember { mutableStateOf(store.get(PilotService.NOTICE).orEmpty()) }
    val challenge = remember { mutableStateOf<JSONObject?>(null) }
    val busy = remember { mutableStateOf(false) }
    val notice = remember { mutableStateOf<String?>(null) }
    // Bumped by every change, so the direct store reads below are taken again.
    val revision = remember { mutableIntStateOf(0) }
    // Only fine location counts as granted; coarse alone leaves the permission button visible.
    val fine = remember { mutableStateOf(locationGranted(context)) }
    val current = remember { mutableStateOf<Location?>(null) }
    val records = rememberSaveable { mutableStateOf(false) }
    // The first open invites to the practice by opening it, once: the invitation is stored at once.
    val practice = rememberSaveable {
        val tutorial = PilotTutorialProgress.load(store)
        if (tutorial.shouldInvite) tutorial.acknowledgeInvitation().save(store)
        mutableStateOf(tutorial.shouldInvite)
    }
    val stations = rememberSaveable { mutableStateOf(false) }
    val stationOnMap = remember { mutableStateOf<PilotStation?>(null) }

    // revision and permission change at once; the store-backed states change only when
    // refreshPilot completes on the screen's coroutine scope.
    val refresh: () -> Unit = {
        revision.intValue++
        fine.value = locationGranted(context)
        now.longValue = System.currentTimeMillis()
        scope.launch {
            refreshPilot(busy, context, store, snapshot, qrSuccess, pendingCount, verificationPending, history, serviceNotice, challenge, notice)
        }
    }

    // Keyed on the store, so polling starts with the screen and is cancelled with it.
    LaunchedEffect(store) {
        pollServerStatus(store, now, snapshot, qrSuccess, pendingCount, verificationPending, history, serviceNotice, challenge, busy, notice)
    }
    // Keyed on fine.value as well, so granting permission restarts the effect; a newly added
    // observer receives ON_START at once if the lifecycle is already started, so updates begin
    // without leaving the screen.
    DisposableEffect(lifecycle, fine.value) {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val listener = CurrentLocationListener(current)
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> if (fine.value) runCatching {
                    // GPS fixes every 2000 ms with no minimum distance, delivered on the main
                    // looper; runCatching drops a failure such as a missing provider rather than
                    // crashing.
                    manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2_000L, 0f, listener, Looper.getMainLooper())
                }
                Lifecycle.Event.ON_STOP -> manager.removeUpdates(listener)
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        LocationDisposable(lifecycle, observer, manager, listener)
    }

    // The grant result itself is ignored; refresh re-reads the permission from the system.
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { refresh() }
    // Only a RESULT_OK reply that carries a plan replaces the pending plan; a cancelled planner
    // leaves the old one.
    val planner = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val plan = result.data?.getStringExtra("plan")
        if (result.resultCode == Activity.RESULT_OK && plan != null) {
            store.put("pending_route_plan", plan)
            refresh()
        }
    }
    // uri is null when the document picker is dismissed, and nothing is exported then.
    val gpx = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/gpx+xml")) { uri ->
        if (uri != null) scope.launch { exportTrack(store, context, uri, notice) }
    }

    // Reading revision here subscribes this composition to it, so each refresh recomposes and
    // repeats the direct store.get calls below.
    revision.intValue
    val run = snapshot.value
    val status = run?.optString("status")
    // Planning covers both a first run and the time after a finished run; any other status,
    // including ACTIVE, is not planning.
    val planning = run == null || status == "COMPLETE"
    val running = PilotService.running
    val manual = running && PilotService.manual
    val connected = store.get("connected") == "true"
    val pendingPlan = store.get("pending_route_plan")?.let(::JSONObject)
    // The candidates are the live location, the last history entry and the stored sharing fix, in
    // that order; latestPilotPhoneFix chooses among them using the current time.
    val phoneFix = latestPilotPhoneFix(
        now.longValue,
        listOfNotNull(current.value?.pilotJson(), history.value.lastOrNull(), store.get("sharing_fix")?.let(::JSONObject)),
    )
    // In manual sharing the fix, receipt and pending count come from the sharing records;
    // otherwise they come from the stored snapshot and the queue count.
    val connection = pilotConnectionState(
        connected = connected,
        planning = planning,
        status = status,
        collecting = store.get("collecting") == "true",
        manual = manual,
        capturedAt = if (manual) store.get("sharing_fix")?.let(::JSONObject)?.optLong("captured_at") ?: 0L
            else store.snapshot()?.optJSONObject("latest_fix")?.optLong("captured_at") ?: 0L,
        receivedAt = if (manual) store.get("sharing_receipt")?.let(::JSONObject)?.optLong("received_at") ?: 0L
            else store.snapshot()?.optLong("location_received_at") ?: 0L,
        now = now.longValue,
        pending = if (manual) store.sharingPending() else pendingCount.intValue,
    )

    // STOP goes through plain startService and any other action through startForegroundService; a
    // failure to start, such as missing permission, becomes a notice, and refresh runs either way.
    fun service(action: String) {
        try {
            val intent = Intent(context, PilotService::class.java).setAction(action)
            if (action == "STOP") context.startService(intent) else ContextCompat.startForegroundService(context, intent)
        } catch (error: Exception) {
            notice.value = "위치 권한과 휴대폰 GPS 설정을 확인해 주세요."
        }
        refresh()
    }

    // A second call while a task is running is dropped rather than queued; cancellation is
    // rethrown so it is not shown as an error.
    fun work(task: suspend () -> Unit) {
        if (busy.value) return
        busy.value = true
        scope.launch {
            try {
                task()
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                notice.value = error.message ?: "서버 확인을 마치지 못했습니다. 다시 시도해 주세요."
            } finally {
                busy.value = false
                refresh()
            }
        }
    }

    // The planner opens on the current pending plan, or on JSON null when there is none.
    fun openPlanner() {
        val config = JSONObject().put("plan", pendingPlan ?: JSONObject.NULL)
        planner.launch(Intent(context, PilotPlannerActivity::class.java).putExtra("config", config.toString()))
    }

    Scaffold { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(scroll).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("실외 GPS 시범 운행", style = MaterialTheme.typography.headlineSmall)
            Card(
                Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(
                    containerColor = if (connection.needsAttention) MaterialTheme.colorScheme.errorContainer
                        else MaterialTheme.colorScheme.secondaryContainer,
                ),
            ) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(connection.title, style = MaterialTheme.typography.titleMedium)
                    Text(connection.detail, style = MaterialTheme.typography.bodyMedium)
                    if (serviceNotice.value.isNotBlank()) Text(serviceNotice.value, style = MaterialTheme.typography.bodySmall)
                    // connected is stored only after the health check and the snapshot save both
                    // succeed on the IO dispatcher; a failure leaves it unset and shows the error
                    // through work.
                    if (!connected) OutlinedButton(
                        onClick = {
                            work {
                                withContext(Dispatchers.IO) {
                                    checkPilotHealth()
                                    saveSnapshotLocked(store)
                                }
                                store.put("connected", "true")
                                notice.value = null
                            }
                        },
                        enabled = !busy.value,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("시험 서버 연결 확인") }
                }
            }
            notice.value?.takeIf { it.isNotBlank() }?.let { Text(it, color = MaterialTheme.colorScheme.error) }

            if (!fine.value) Button(
                onClick = {
                    permissions.launch(buildList {
                        add(Manifest.permission.ACCESS_FINE_LOCATION)
                        add(Manifest.permission.ACCESS_COARSE_LOCATION)
                        // POST_NOTIFICATIONS exists as a runtime permission only from API 33, so
                        // older devices ask for location alone.
                        if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.POST_NOTIFICATIONS)
                    }.toTypedArray())
                },
                modifier = Modifier.fillMaxWidth(),
                content = ComposableSingletonsPilotActivityKt.`lambda--2134465503`,
            )
            PilotSharingPanel(store, now.longValue, fine.value, busy.value, refresh)
            if (running) OutlinedButton(
                onClick = { service("STOP") },
                modifier = Modifier.fillMaxWidth(),
                content = ComposableSingletonsPilotActivityKt.`lambda--1439506855`,
            )
            // Start is offered only for an ACTIVE run while the service is not running, and needs
            // fine permission.
            if (status == "ACTIVE" && !running) Button(
                onClick = { service("START") },
                enabled = fine.value && !busy.value,
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                content = ComposableSingletonsPilotActivityKt.`lambda--1293491731`,
            )
            // The service notice is removed only after flushPilotSync returns; if the flush
            // throws, the notice stays.
            if (pendingCount.intValue > 0 && !running) OutlinedButton(
                onClick = { work { withContext(Dispatchers.IO) { flushPilotSync(context) }; store.remove(PilotService.NOTICE) } },
                enabled = !busy.value,
                modifier = Modifier.fillMaxWidth(),
                content = ComposableSingletonsPilotActivityKt.`lambda-6158537`,
            )

            if (verificationPending.value) PilotVerificationRecoveryCard(busy.value) {
                work {
                    withContext(Dispatchers.IO) {
                        // Holding PilotSync.mutex keeps this retry from running at the same time
                        // as other sync work on the same store.
                        PilotSync.mutex.withLock {
                            // requireNotNull throws if the request was removed meanwhile, and work
                            // shows that as a notice.
                            val request = JSONObject(requireNotNull(store.get("pending_verify")))
                            try {
                                // The same command id again: the server answers with its record of it, and
                                // saveSnapshot turns a matching receipt into the success notice.
                                store.saveSnapshot(PilotApi(store).call("verify", request))
                            } catch (error: PilotApiException) {
                                // The stored request is dropped only when
                                // pilotVerificationNeedsNewProof says so for this error code;
                                // other failures keep it for another retry, and the error is
                                // rethrown to reach the notice.
                                if (pilotVerificationNeedsNewProof(request, error.code)) store.remove("pending_verify")
                                throw error
                            }
                        }
                    }
                }
            }

            if (status == "ACTIVE") {
                // next_visit indexes the visits array; a missing index defaults to -1,
                // optJSONObject then gives null and no guidance is drawn.
                val visit = run.optJSONArray("visits")?.optJSONObject(run.optInt("next_visit", -1))
                val target = visit?.optJSONObject("point")
                if (target != null) {
                    val plan = store.get("active_route_plan")?.let(::JSONObject)
                    // A RETURN visit follows the plan's return_route, any other kind its route.
                    val route = plan?.optJSONObject(if (visit.optString("kind") == "RETURN") "return_route" else "route")
                    PilotGuidanceCard(pilotGuidance(route, phoneFix, target, now.longValue))
                    PilotRouteMap(route, phoneFix, target)
                }
            } else if (pendingPlan != null) {
                // Without an active run, a pending plan shows guidance toward its destination in
                // preparing mode.
                PilotGuidanceCard(
                    pilotGuidance(pendingPlan.optJSONObject("route"), phoneFix, pendingPlan.getJSONObject("destination"), now.longValue, preparing = true),
                )
                PilotRouteMap(pendingPlan.optJSONObject("route"), phoneFix, pendingPlan.getJSONObject("destination"))
            }

            if (planning) {
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        if (status == "COMPLETE") {
                            // The GPX file name is built from the finished run's id.
                            Button(
                                onClick = { gpx.launch("pilot-${run.optString("id")}.gpx") },
                                modifier = Modifier.fillMaxWidth(),
                                content = ComposableSingletonsPilotActivityKt.`lambda-190624624`,
                            )
                            OutlinedButton(
                                onClick = { openPlanner() },
                                enabled = !busy.value,
                                modifier = Modifier.fillMaxWidth(),
                                content = ComposableSingletonsPilotActivityKt.`lambda--716337845`,
                            )
                        } else {
                            OutlinedButton(
                                onClick = { openPlanner() },
                                enabled = !busy.value,
                                modifier = Modifier.fillMaxWidth(),
                                content = ComposableSingletonsPilotActivityKt.`lambda-1321606123`,
                            )
                        }
                        pendingPlan?.let {
                            Text(
                                "${it.getJSONObject("origin").getString("label")} → ${it.getJSONObject("destination").getString("label")}",
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                        // The panel is enabled only with a pending plan, fine permission and a
                        // confirmed connection; prepare accepts only the live location as the
                        // start fix and throws with a message when there is none.
                        PilotDispatchPanel(
                            store = store,
                            plan = pendingPlan ?: JSONObject(),
                            enabled = pendingPlan != null && fine.value && connected,
                            prepare = {
                                val fix = requireNotNull(latestPilotPhoneFix(System.currentTimeMillis(), listOfNotNull(current.value?.pilotJson()))) {
                                    "현재 위치를 확인하고 있습니다. 위치 권한과 GPS를 확인해 주세요."
                                }
                                JSONObject().put("run_id", "run-${UUID.randomUUID()}").put("plan", pendingPlan).put("start_fix", fix)
                            },
                            onStarted = { service("START") },
                        )
                    }
                }
            }
            // QR actions are blocked while busy or before the connection check; the demo QR shows
            // while planning, the visit QR during a run.
            PilotQrPanel(store, run, busy.value || !connected, showDemo = planning, showVisit = !planning, onChanged = refresh)

            OutlinedButton(
                onClick = { records.value = !records.value },
                modifier = Modifier.fillMaxWidth(),
                content = ComposableSingletonsPilotActivityKt.`lambda--2012949364`,
            )
            if (records.value) PilotHistoryPanel(store)

            // practice is saveable state, so the open or closed choice survives activity
            // recreation.
            OutlinedButton(onClick = { practice.value = !practice.value }, modifier = Modifier.fillMaxWidth()) {
                Text(if (practice.value) "연습 닫기" else "연습 · 출고부터 빈손 복귀까지")
            }
            if (practice.value) PilotTutorialCard(store)

            OutlinedButton(
                onClick = { stations.value = true },
                modifier = Modifier.fillMaxWidth(),
                content = rangeListLabel,
            )
            TextButton(
                onClick = { runCatching { context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) } },
                modifier = Modifier.fillMaxWidth(),
                content = ComposableSingletonsPilotActivityKt.`lambda-1645451944`,
            )
            TextButton(
                onClick = { context.startActivity(Intent(context, PilotUpdateActivity::class.java)) },
                modifier = Modifier.fillMaxWidth(),
                content = ComposableSingletonsPilotActivityKt.`lambda-1886647983`,
            )
            // Returns to MainActivity and finishes the pilot activity when the context is one.
            TextButton(
                onClick = {
                    context.startActivity(Intent(context, MainActivity::class.java))
                    (context as? Activity)?.finish()
                },
                modifier = Modifier.fillMaxWidth(),
                content = ComposableSingletonsPilotActivityKt.`lambda--1226314331`,
            )
        }
    }

    // Choosing a station closes the list and opens the map on it with a fixed 75 m radius.
    if (stations.value) PilotStationsDialog(context, { stations.value = false; stationOnMap.value = it }) { stations.value = false }
    stationOnMap.value?.let { station ->
        PilotMapDialog(null, phoneFix, DestinationConfig(station.name, station.latitude, station.longitude, 75.0)) { stationOnMap.value = null }
    }
    // Dismissing removes the stored success record first, so the next reload does not show the
    // dialog again, then scrolls back to the top.
    qrSuccess.value?.let { raw ->
        PilotQrSuccessDialog(raw) {
            store.remove(PilotQrSuccess.KEY)
            qrSuccess.value = null
            refresh()
            scope.launch { scrollToTop(scroll) }
        }
    }
}

private fun locationGranted(context: Context) =
    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

/**
 * The practice run: PilotTutorialState's steps, with the expected action and a common mistake. It
 * resumes at the step that PilotTutorialProgress keeps in the store.
 */
@Composable
private fun PilotTutorialCard(store: PilotStore) {
    // The step is kept by enum name so rememberSaveable can hold it; it starts from the step
    // stored in PilotTutorialProgress.
    val step = rememberSaveable { mutableStateOf(PilotTutorialProgress.load(store).resumeStep.name) }
    val feedback = rememberSaveable { mutableStateOf("") }
    val state = PilotTutorialState(PilotTutorialStep.valueOf(step.value), feedback.value)
    fun act(action: PilotTutorialAction) {
        // Both the right and the wrong action go through state.act; the returned step and feedback
        // replace the local ones.
        val next = state.act(action)
        step.value = next.step.name
        feedback.value = next.feedback
        // Each action saves the new step at once, so closing the card or the app resumes from it.
        PilotTutorialProgress.load(store).record(next.step).save(store)
    }
    // Each step pairs the expected action with a labelled common mistake; steps without a listed
    // mistake get only one button, and COMPLETE gets none.
    val (right, wrong) = when (state.step) {
        PilotTutorialStep.ROUTE -> (PilotTutorialAction.SELECT_ROUND_TRIP to "A → B 왕복 선택") to (PilotTutorialAction.REVERSE_ROUTE to "B → A로 선택")
        PilotTutorialStep.GPS -> (PilotTutorialAction.SHARE_LOCATION to "위치 공유 켜기") to (PilotTutorialAction.SHARE_AS_DISPATCH to "위치 공유로 출고하기")
        PilotTutorialStep.DISPATCH_QR -> (PilotTutorialAction.SCAN_DISPATCH to "출고 QR 스캔") to null
        PilotTutorialStep.DISPATCH_CONFIRM -> (PilotTutorialAction.CONFIRM_DISPATCH to "30개 출고 확정") to null
        PilotTutorialStep.ARRIVAL -> (PilotTutorialAction.SCAN_DESTINATION to "B의 QR 스캔") to (PilotTutorialAction.GPS_AS_RECEIPT to "GPS 도착으로 인계 처리")
        PilotTutorialStep.RECEIPT_CONFIRM -> (PilotTutorialAction.CONFIRM_RECEIPT to "30개 인계 확인") to null
        PilotTutorialStep.RETURN -> (PilotTutorialAction.CONFIRM_EMPTY_RETURN to "빈손 복귀 확인") to (PilotTutorialAction.RETURN_STOCK to "A에 30개 되돌리기")
        PilotTutorialStep.SYNC -> (PilotTutorialAction.ACK_REMAINING to "미전송 기록 전송 확인") to (PilotTutorialAction.STOP_AS_SYNC to "GPS 끄고 마감")
        PilotTutorialStep.COMPLETE -> null to null
    }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            PilotTutorialJourney(state.step)
            Text("연습 재고 · A ${state.stock.source}개 · B ${state.stock.destination}개 · 운반 중 ${state.stock.carrying}개")
            Text(if (state.sharing) "위치 공유 켜짐" else "위치 공유 꺼짐", style = MaterialTheme.typography.bodySmall)
            if (state.feedback.isNotBlank()) Text(state.feedback, color = MaterialTheme.colorScheme.error)
            right?.let { (action, label) -> Button(onClick = { act(action) }, Modifier.fillMaxWidth()) { Text(label) } }
            wrong?.let { (action, label) -> OutlinedButton(onClick = { act(action) }, Modifier.fillMaxWidth()) { Text(label) } }
            if (state.step == PilotTutorialStep.COMPLETE) {
                Text("연습을 마쳤습니다. 실제 재고와 운행 기록은 바뀌지 않았습니다.")
                // Restart resets the local step and feedback and the stored progress together, so
                // both agree on ROUTE.
                OutlinedButton(onClick = { step.value = PilotTutorialStep.ROUTE.name; feedback.value = ""; PilotTutorialProgress.load(store).restart().save(store) }, Modifier.fillMaxWidth()) {
                    Text("처음부터 다시")
                }
            }
        }
    }
}

/** The stations of the pilot-stations.json asset; each can be shown on the map. */
@Composable
private fun PilotStationsDialog(context: Context, onShow: (PilotStation) -> Unit, onClose: () -> Unit) {
    // Any failure to read the stations gives an empty list; the list is read once while the dialog
    // stays open.
    val list = remember { runCatching { pilotStations(context) }.getOrDefault(emptyList()) }
    AlertDialog(
        onDismissRequest = onClose,
        title = nationwideRangeText,
        text = {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                list.forEach { station ->
                    Column {
                        Text("${station.code} · ${station.name}", style = MaterialTheme.typography.titleSmall)
                        Text(station.address, style = MaterialTheme.typography.bodySmall)
                        Text("${station.status} · ${station.checkedAt}", style = MaterialTheme.typography.labelSmall)
                        TextButton(onClick = { onShow(station) }, content = showOnMapLabel)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onClose, content = closeDialogLabel) },
    )
}
