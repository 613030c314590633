/*
 * Polls the server for a pending device enrollment while the owner's lifecycle is at least
 * STARTED, and keeps polling until the enrollment is approved or dropped. Each round holds an
 * update work admission, validates the endpoint, and fetches the outcome on the IO dispatcher. It
 * then writes the result into the shared Compose states and reports it through the callbacks.
 * Between rounds it waits with a backoff that grows only on failures.
 */
package com.dorvonor.carrier.ui

import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.dorvonor.carrier.data.DeviceEnrollmentApiClient
import com.dorvonor.carrier.data.DeviceEnrollmentOutcome
import com.dorvonor.carrier.data.PendingDeviceEnrollment
import com.dorvonor.carrier.data.SavedTrackingConfiguration
import com.dorvonor.carrier.domain.BuildServerEndpoint
import com.dorvonor.carrier.update.CustodyUpdateAdmission
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun LifecycleOwner.watchPendingEnrollment(
    pendingEnrollment: MutableState<PendingDeviceEnrollment?>,
    onClearPendingDeviceEnrollment: () -> Unit,
    onDeviceCredentialApproved: (String, String) -> Unit,
    onPendingDeviceEnrollment: (PendingDeviceEnrollment) -> Unit,
    enrollmentMessage: MutableState<String>,
    serverUrl: MutableState<String>,
    enrollmentInFlight: MutableState<Boolean>,
    enrollmentApi: DeviceEnrollmentApiClient,
    initialConfiguration: SavedTrackingConfiguration,
    serverToken: MutableState<String>,
) {
    // Returning here avoids starting the lifecycle-bound loop at all when nothing is pending.
    if (pendingEnrollment.value == null) return
    // The block restarts on each return to STARTED, so attempt starts again at zero after the
    // owner is stopped and resumed.
    lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
        var attempt = 0
        while (true) {
            // Approval, a non-retryable failure, or an invalid endpoint set the state to null, and
            // this check ends the block on the next round.
            if (pendingEnrollment.value == null) return@repeatOnLifecycle
            // Each poll holds a work admission so an update install cannot start mid-request.
            val operation = CustodyUpdateAdmission.tryEnterWork()
            if (operation == null) {
                enrollmentMessage.value = "업데이트 설치를 준비 중입니다. 설치를 마치거나 취소한 뒤 업무를 계속해 주세요."
                // Only this run of the block ends, so polling resumes the next time the owner
                // reaches STARTED.
                return@repeatOnLifecycle
            }
            try {
                val enrollment = pendingEnrollment.value ?: return@repeatOnLifecycle
                // The enrollment's own base URL wins, and the current server URL is used only when
                // that one is blank.
                val requestUrl = enrollment.serverBaseUrl.ifBlank { serverUrl.value }
                val validation = BuildServerEndpoint.validate(requestUrl)
                val normalizedServerUrl = validation.normalizedUrl
                // An endpoint that fails validation cannot recover by retrying, so the pending
                // enrollment is discarded.
                if (normalizedServerUrl == null) {
                    enrollmentMessage.value = validation.error.orEmpty()
                    pendingEnrollment.value = null
                    onClearPendingDeviceEnrollment()
                    return@repeatOnLifecycle
                }
                // The flag is cleared in the finally block, so it drops even if the fetch throws
                // or the coroutine is cancelled.
                enrollmentInFlight.value = true
                val outcome = try {
                    withContext(Dispatchers.IO) {
                        fetchEnrollmentOutcome(
                            pending = enrollment,
                            client = enrollmentApi,
                            endpoint = validation,
                            initialConfiguration = initialConfiguration,
                        )
                    }
                } finally {
                    enrollmentInFlight.value = false
                }
                when (outcome) {
                    is DeviceEnrollmentOutcome.Approved -> {
                        // The normalized URL is stored, not the raw one that was requested.
                        serverUrl.value = normalizedServerUrl
                        serverToken.value = outcome.credential
                        pendingEnrollment.value = null
                        enrollmentMessage.value = "관리자 승인이 완료되었습니다. 배송지를 확인해 주세요."
                        onDeviceCredentialApproved(normalizedServerUrl, outcome.credential)
                    }

                    is DeviceEnrollmentOutcome.Failure -> {
                        enrollmentMessage.value = outcome.message
                        if (!outcome.retryable) {
                            pendingEnrollment.value = null
                            onClearPendingDeviceEnrollment()
                        }
                        attempt += 1
                    }

                    is DeviceEnrollmentOutcome.Pending -> {
                        pendingEnrollment.value = outcome.enrollment
                        // The callback runs only when the returned enrollment is not equal to the
                        // one that was polled.
                        if (outcome.enrollment != enrollment) onPendingDeviceEnrollment(outcome.enrollment)
                        enrollmentMessage.value = "관리자 승인을 기다리는 중입니다. 관제 화면의 ‘단말 승인’에서 확인할 수 있습니다."
                        attempt = 0
                    }
                }
            } finally {
                // The admission is released before the delay, so an update install can start while
                // the loop is waiting.
                operation.close()
            }
            // Exponential backoff after failures, capped at one minute.
            if (pendingEnrollment.value != null) {
                // For example, attempt 0 waits 3 seconds, attempt 2 waits 12 seconds, and attempt
                // 5 or more computes 96 seconds, which is cut to 60.
                delay((3_000L shl attempt.coerceAtMost(5)).coerceAtMost(60_000L))
            }
        }
    }
}
