/*
 * Runs one update action, turns its outcome into a user message and always returns the phase to
 * IDLE. After an installer-preparation run that was not cancelled, it schedules a return-to-app
 * notice.
 */
package com.dorvonor.carrier.update

import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class UpdateRunner(
    private val action: suspend () -> Unit,
    private val model: CustodyUpdateModel,
    private val phase: CustodyUpdatePhase,
) {
    suspend fun run() {
            try {
                action()
            } catch (failure: CancellationException) {
                updateMessage("다운로드를 취소했습니다. 기존 앱과 기록은 바꾸지 않았습니다.")
                throw failure
            } catch (failure: Exception) {
                // Only these four exception types show their own message; other failures, or a
                // null message, fall back to a generic connection and storage hint.
                val knownFailure = failure is CustodyReleasePolicyException ||
                    failure is CustodyReleaseClientException ||
                    failure is CustodyApkDownloadException ||
                    failure is CustodyApkVerificationException
                updateMessage(
                    (if (knownFailure) failure.message else null)
                        ?: "업데이트를 진행하지 못했습니다. 연결 상태와 저장 공간을 확인하고 다시 시도해 주세요."
                )
            } finally {
                finish()
            }
    }

    private fun updateMessage(message: String) {
        model.mutableState.update {
            it.copy(
                message = message,
            )
        }
    }

    private suspend fun finish() {
        model.mutableState.update {
            it.copy(
                phase = CustodyUpdatePhase.IDLE,
            )
        }
        val wentToInstaller = phase == CustodyUpdatePhase.PREPARING
        // The notice is launched on the model's scope, and the isActive check skips it for
        // cancelled runs.
        if (wentToInstaller && currentCoroutineContext().isActive) {
            model.scope.launch { ReturnedToAppNotifier(model).notifyReturned() }
        }
    }
}
