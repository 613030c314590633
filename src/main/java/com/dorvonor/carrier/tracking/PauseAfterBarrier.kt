/*
 * Runs the pause step of a return session on the service. It waits for pending location writes,
 * synchronizes the session under the network mutex, then hands the result to the handler. There it
 * publishes the result, and it moves the runtime to PAUSED only when nothing is left queued.
 */
package com.dorvonor.carrier.tracking

import android.app.NotificationManager
import com.dorvonor.carrier.data.MobileReturnSession
import com.dorvonor.carrier.data.MobileReturnStatus
import com.dorvonor.carrier.data.MobileReturnTrackingKey
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.sync.withLock

internal suspend fun ReturnTrackingForegroundService.pauseAfterBarrier(
    barrier: List<Job>,
    activeKey: MobileReturnTrackingKey,
    active: MobileReturnSession,
    epoch: Long,
    run: String,
    requestId: String,
) {
    try {
        // Every barrier job must finish before writeFailed is read, so a failed save from any of
        // them is seen.
        barrier.joinAll()
        if (writeFailed.get()) {
            error("An accepted location could not be saved")
        }
        val owner = coroutineContext[Job]
        val sync = networkMutex.withLock {
            transport.synchronize(activeKey, active) {
                // The check stays true only while this epoch is current and the calling coroutine
                // is still active.
                gate.current(epoch) && owner?.isActive == true
            }
        }
        handler.post {
            // Work posted here can run after a newer run has started, so stale results are
            // dropped.
            if (!valid(epoch, run)) return@post
            publish(sync)
            if (sync.state.status == MobileReturnStatus.COMPLETED) {
                completed()
                return@post
            }
            // If anything is still queued, or the gate no longer reports paused for this epoch,
            // the state stays as publish(sync) left it.
            if (sync.queuedCount == 0 && gate.paused(epoch)) {
                // awaitPauseState matches this pauseRequestId to end its wait.
                ReturnTrackingRuntime.publish(run) {
                    copy(
                        phase = ReturnTrackingPhase.PAUSED,
                        message = "복귀 위치 전송을 확인했습니다. 출발 거점 인증 후 복귀 종료를 눌러 주세요.",
                        pauseRequestId = requestId,
                    )
                }
                getSystemService(NotificationManager::class.java)?.notify(
                    5101,
                    notification("복귀 GPS 일시정지"),
                )
            }
        }
    } catch (error: CancellationException) {
        // Cancelled pauses end silently.
    } catch (error: Exception) {
        // Other errors are reported through the handler, and only while the epoch and run are
        // still valid.
        handler.post { if (valid(epoch, run)) fail(ReturnTrackingForegroundService.safeMessage(error)) }
    }
}
