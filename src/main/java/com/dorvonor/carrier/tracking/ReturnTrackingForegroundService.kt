package com.dorvonor.carrier.tracking

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.dorvonor.carrier.data.CustodyDraftIdentity
import com.dorvonor.carrier.data.FileBackedOfflineQueue
import com.dorvonor.carrier.data.MobileApiException
import com.dorvonor.carrier.data.MobileReturnSession
import com.dorvonor.carrier.data.MobileReturnState
import com.dorvonor.carrier.data.MobileReturnStatus
import com.dorvonor.carrier.data.MobileReturnSync
import com.dorvonor.carrier.data.MobileReturnTrackingBlocked
import com.dorvonor.carrier.data.MobileReturnTrackingKey
import com.dorvonor.carrier.data.MobileReturnTransport
import com.dorvonor.carrier.data.PayloadJson
import com.dorvonor.carrier.domain.PermissionQuality
import com.dorvonor.carrier.domain.RawLocationSample
import com.dorvonor.carrier.domain.RouteLoadState
import com.dorvonor.carrier.domain.RouteRuntimeState
import com.dorvonor.carrier.domain.ScopedLocationPayload
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The empty return's foreground location service. Before GPS starts it reconciles the return
 * session's queued fixes with the server (MobileReturnTransport.prepare); each fix is then written
 * to the offline queue as a carrier.location.v1 line and synchronized (reconcile, then ingest of
 * the originals the server asks for). Every result is published to ReturnTrackingRuntime for the
 * run that started it. A pause stops collection and confirms the last writes (pauseAfterBarrier);
 * a FINISH receipt stops the service.
 */
class ReturnTrackingForegroundService : Service() {
    internal val handler = Handler(Looper.getMainLooper())
    internal val gate = ReturnTrackingGate()
    internal val networkMutex = Mutex()
    internal val writeFailed = AtomicBoolean(false)
    internal lateinit var transport: MobileReturnTransport
    private lateinit var queue: FileBackedOfflineQueue
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val writes = mutableListOf<Job>()
    private val routePolicy = ReturnRouteRefreshPolicy()
    private var runId: String? = null
    private var activeKey: MobileReturnTrackingKey? = null
    private var session: MobileReturnSession? = null
    private var nextSequence = 0L
    private var ownership: AutoCloseable? = null
    private var locationManager: LocationManager? = null
    private val listener = LocationListener { location -> record(location) }

    override fun onCreate() {
        super.onCreate()
        queue = FileBackedOfflineQueue(filesDir)
        transport = MobileReturnTransport.encrypted(this, queue)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val key = intent?.key()
        when (intent?.action) {
            ACTION_START -> key?.let(::begin)
            ACTION_PAUSE -> key?.let { pause(it, requireNotNull(intent.getStringExtra(EXTRA_REQUEST_ID))) }
            ACTION_STOP -> key?.let(::stopTracking)
        }
        return START_NOT_STICKY
    }

    private fun begin(key: MobileReturnTrackingKey) {
        startForeground(NOTIFICATION_ID, notification("복귀 GPS 준비"))
        if (activeKey != null && activeKey != key) {
            ReturnTrackingRuntime.unavailable(key, "다른 복귀 운행의 GPS가 진행 중입니다.")
            return
        }
        val epoch = gate.begin() ?: return
        val lease = ownership ?: GpsSessionOwnership.tryAcquire("RETURN")
        if (lease == null) {
            gate.stop()
            ReturnTrackingRuntime.unavailable(key, "배송 위치 공유의 전송이 끝난 뒤 복귀 GPS를 시작할 수 있습니다.")
            finishService()
            return
        }
        ownership = lease
        activeKey = key
        val run = UUID.randomUUID().toString()
        runId = run
        writeFailed.set(false)
        routePolicy.reset()
        ReturnTrackingRuntime.begin(run, key)
        scope.launch {
            try {
                val sync = networkMutex.withLock { transport.prepare(key) { gate.current(epoch) } }
                handler.post { if (valid(epoch, run)) started(epoch, run, sync) }
            } catch (_: CancellationException) {
                // A superseded start ends silently.
            } catch (error: Exception) {
                handler.post { if (valid(epoch, run)) fail(safeMessage(error)) }
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun started(epoch: Long, run: String, sync: MobileReturnSync) {
        session = sync.session
        nextSequence = sync.nextSequence
        if (sync.state.status == MobileReturnStatus.COMPLETED) {
            publish(sync)
            completed()
            return
        }
        if (!gate.ready(epoch)) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            fail("정확한 위치 권한이 없어 복귀 GPS를 시작하지 못했습니다.")
            return
        }
        publish(sync)
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        locationManager = manager
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, RECORD_INTERVAL_MS, 0f, listener, Looper.getMainLooper())
        getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, notification("출발지 A로 복귀 중"))
        ReturnTrackingRuntime.publish(run) {
            copy(message = "복귀 GPS를 공유하고 있습니다. 출발지 A에 도착하면 QR을 촬영해 주세요.")
        }
    }

    private fun record(location: Location) {
        val key = activeKey ?: return
        val active = session ?: return
        val run = runId ?: return
        val epoch = gate.epoch()
        if (!gate.collecting(epoch)) return
        val now = System.currentTimeMillis()
        val sample = RawLocationSample(
            latitude = location.latitude,
            longitude = location.longitude,
            accuracyMeters = location.takeIf { it.hasAccuracy() }?.accuracy,
            speedMetersPerSecond = location.takeIf { it.hasSpeed() }?.speed,
            bearingDegrees = location.takeIf { it.hasBearing() }?.bearing,
            altitudeMeters = location.takeIf { it.hasAltitude() }?.altitude,
            provider = location.provider ?: LocationManager.GPS_PROVIDER,
            recordedAtEpochMillis = location.time.takeIf { it > 0 } ?: now,
            receivedAtEpochMillis = now,
            permissionQuality = PermissionQuality.PRECISE,
            isMock = location.isMock,
        )
        val payload = ScopedLocationPayload(
            eventId = UUID.randomUUID().toString(),
            organizationId = active.context.scope.organizationId,
            tripId = active.tripId,
            sessionId = active.sessionId,
            sequence = nextSequence++,
            sample = sample,
        )
        ReturnTrackingRuntime.publish(run) { copy(lastRawLocation = sample) }
        val write = scope.launch {
            try {
                queue.enqueue(PayloadJson.location(payload))
            } catch (_: Exception) {
                writeFailed.set(true)
            }
        }
        writes.removeAll { it.isCompleted }
        writes += write
        scope.launch {
            try {
                write.join()
                if (writeFailed.get()) error("An accepted location could not be saved")
                val sync = networkMutex.withLock {
                    transport.synchronize(key, active) { gate.collecting(epoch) }
                }
                handler.post {
                    if (!valid(epoch, run)) return@post
                    publish(sync)
                    if (sync.state.status == MobileReturnStatus.COMPLETED) completed() else refreshRoute(key, active, epoch, run, sync)
                }
            } catch (_: CancellationException) {
                // A pause or stop took over; the queued fix stays for the next synchronization.
            } catch (error: Exception) {
                handler.post { if (valid(epoch, run)) fail(safeMessage(error)) }
            }
        }
    }

    /** Asks for the road route back to A when ReturnRouteRefreshPolicy allows it. */
    private fun refreshRoute(key: MobileReturnTrackingKey, active: MobileReturnSession, epoch: Long, run: String, sync: MobileReturnSync) {
        val now = System.currentTimeMillis()
        if (!routePolicy.claim(sync.state.latestLocation, now)) return
        ReturnTrackingRuntime.publish(run) {
            copy(routing = routing.copy(state = RouteLoadState.LOADING, message = "출발지까지의 도로 경로를 확인하고 있습니다."))
        }
        scope.launch {
            val routing = try {
                val route = transport.route(key, active) { gate.current(epoch) }
                handler.post { routePolicy.succeeded() }
                RouteRuntimeState(RouteLoadState.READY, route.route, "출발지까지의 도로 경로입니다.")
            } catch (_: CancellationException) {
                return@launch
            } catch (error: Exception) {
                handler.post { routePolicy.failed(System.currentTimeMillis()) }
                RouteRuntimeState(
                    RouteLoadState.ERROR,
                    null,
                    "도로 경로를 확인하지 못했습니다. 잠시 뒤 다시 확인합니다.",
                    (error as? MobileApiException)?.code,
                )
            }
            handler.post { if (valid(epoch, run)) ReturnTrackingRuntime.publish(run) { copy(routing = routing) } }
        }
    }

    private fun pause(key: MobileReturnTrackingKey, requestId: String) {
        val active = session
        val run = runId
        if (key != activeKey || active == null || run == null) {
            ReturnTrackingRuntime.unavailable(key, "진행 중인 복귀 GPS가 없습니다. 운행 상태를 다시 확인해 주세요.")
            return
        }
        val epoch = gate.pause() ?: return
        stopLocationUpdates()
        ReturnTrackingRuntime.publish(run) {
            copy(phase = ReturnTrackingPhase.PAUSING, message = "새 위치 수집을 멈추고 남은 전송을 확인하고 있습니다.")
        }
        val barrier = writes.toList()
        scope.launch { pauseAfterBarrier(barrier, key, active, epoch, run, requestId) }
    }

    private fun stopTracking(key: MobileReturnTrackingKey) {
        if (activeKey != null && key != activeKey) return
        if (runId != null) {
            completed()
        } else {
            finishService()
        }
    }

    internal fun valid(epoch: Long, run: String): Boolean = run == runId && gate.current(epoch)

    internal fun publish(sync: MobileReturnSync) {
        val run = runId ?: return
        val phase = gate.phase()
        ReturnTrackingRuntime.publish(run) {
            copy(
                phase = if (phase == ReturnTrackingPhase.IDLE) this.phase else phase,
                session = sync.session,
                serverState = sync.state,
                queuedCount = sync.queuedCount,
            )
        }
    }

    /** The return is finished: GPS stops, the runtime shows COMPLETED and the service ends. */
    internal fun completed() {
        val run = runId
        stopLocationUpdates()
        gate.stop()
        run?.let {
            ReturnTrackingRuntime.publish(it) {
                copy(phase = ReturnTrackingPhase.COMPLETED, message = "복귀 운행이 완료되었습니다. GPS 수집을 종료했습니다.")
            }
        }
        finishService()
    }

    internal fun fail(message: String) {
        val run = runId
        stopLocationUpdates()
        gate.stop()
        run?.let {
            ReturnTrackingRuntime.publish(it) { copy(phase = ReturnTrackingPhase.BLOCKED, message = message) }
        }
        finishService()
    }

    internal fun notification(text: String): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(NotificationChannel(CHANNEL_ID, "빈손 복귀 위치 공유", NotificationManager.IMPORTANCE_LOW))
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle(text)
            .setContentText("출발지 A에서 복귀를 마치면 위치 수집을 멈춥니다.")
            .setOngoing(true)
            .build()
    }

    private fun finishService() {
        runId = null
        activeKey = null
        session = null
        writes.clear()
        ownership?.close()
        ownership = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun stopLocationUpdates() {
        locationManager?.removeUpdates(listener)
        locationManager = null
    }

    override fun onDestroy() {
        stopLocationUpdates()
        gate.stop()
        ownership?.close()
        ownership = null
        scope.cancel()
        super.onDestroy()
    }

    private fun Intent.key(): MobileReturnTrackingKey? {
        val identity = CustodyDraftIdentity(
            serverOrigin = getStringExtra("server_origin") ?: return null,
            authorityId = getStringExtra("authority_id") ?: return null,
            organizationId = getStringExtra("organization_id") ?: return null,
            deviceId = getStringExtra("device_id") ?: return null,
        )
        return MobileReturnTrackingKey(
            identity = identity,
            journeyId = getStringExtra("journey_id") ?: return null,
            sessionId = getStringExtra("session_id") ?: return null,
        )
    }

    companion object {
        private const val ACTION_START = "com.dorvonor.carrier.tracking.RETURN_START"
        private const val ACTION_PAUSE = "com.dorvonor.carrier.tracking.RETURN_PAUSE"
        private const val ACTION_STOP = "com.dorvonor.carrier.tracking.RETURN_STOP"
        private const val EXTRA_REQUEST_ID = "pause_request_id"
        private const val CHANNEL_ID = "return_tracking"
        private const val NOTIFICATION_ID = 5101
        private const val RECORD_INTERVAL_MS = 10_000L

        /** False when the delivery still holds GPS or the service could not be started. */
        fun start(context: Context, key: MobileReturnTrackingKey): Boolean {
            if (GpsSessionOwnership.state.value == "DELIVERY") return false
            return runCatching {
                ContextCompat.startForegroundService(context, intent(context, ACTION_START, key))
            }.isSuccess
        }

        fun stop(context: Context, key: MobileReturnTrackingKey) {
            runCatching { context.startService(intent(context, ACTION_STOP, key)) }
        }

        /**
         * Pauses collection and waits until every accepted fix is confirmed by the server; the
         * returned state is the server's, taken after the last synchronization.
         */
        suspend fun pauseForFinish(context: Context, key: MobileReturnTrackingKey): MobileReturnState {
            val requestId = UUID.randomUUID().toString()
            context.startService(intent(context, ACTION_PAUSE, key).putExtra(EXTRA_REQUEST_ID, requestId))
            val state = awaitPauseState(key, requestId)
            check(state.key == key && state.phase == ReturnTrackingPhase.PAUSED) { state.message }
            return requireNotNull(state.serverState) { state.message }
        }

        /** Messages meant for the user are kept; anything else gets a general text. */
        fun safeMessage(error: Throwable): String = when (error) {
            is MobileReturnTrackingBlocked -> error.message
            is MobileApiException -> "서버와 복귀 위치를 확인하지 못했습니다. 미전송 위치는 휴대폰에 보관했습니다."
            is IllegalArgumentException, is IllegalStateException -> error.message?.takeIf { text ->
                text.any { it in '\uAC00'..'\uD7A3' }
            }
            else -> null
        } ?: "복귀 위치를 처리하지 못했습니다. 미전송 위치는 휴대폰에 보관했습니다."

        private fun intent(context: Context, action: String, key: MobileReturnTrackingKey): Intent =
            Intent(context, ReturnTrackingForegroundService::class.java).setAction(action)
                .putExtra("server_origin", key.identity.serverOrigin)
                .putExtra("authority_id", key.identity.authorityId)
                .putExtra("organization_id", key.identity.organizationId)
                .putExtra("device_id", key.identity.deviceId)
                .putExtra("journey_id", key.journeyId)
                .putExtra("session_id", key.sessionId)
    }
}
