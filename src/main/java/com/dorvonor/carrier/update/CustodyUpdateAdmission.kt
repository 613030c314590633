/*
 * Routes work entry, install acquisition and service-start reservations through one shared gate.
 * Initialize installs that gate's external blocker, so the preview-package install check applies
 * only after it runs.
 */
package com.dorvonor.carrier.update

import android.content.Context

internal object CustodyUpdateAdmission {
    const val BLOCKED_MESSAGE =
        "업데이트 설치를 준비 중입니다. 설치를 마치거나 취소한 뒤 업무를 계속해 주세요."

    private val gate = CustodyAdmissionGate { true }

    fun initialize(context: Context) {
        // The application context is captured so the long-lived blocker lambda does not hold the
        // caller's activity.
        val appContext = context.applicationContext
        val isPreviewFlavor =
            appContext.packageName == "com.dorvonor.carrier.custodypreview"
        // Only the preview package blocks work while an install session is pending.
        gate.setExternalBlocker {
            if (isPreviewFlavor) {
                CustodyInstallSessions.hasPending(appContext)
            } else {
                false
            }
        }
    }

    fun tryEnterWork() = gate.tryEnterWork()
    /**
     * Enters work and closes the handle at once, so this only probes; a null handle means
     * unavailable.
     */
    fun isAvailableForNewWork(): Boolean = tryEnterWork()?.also { it.close() } != null
    fun tryAcquireInstall() = gate.tryAcquireInstall()
    internal fun reserveServiceStart() = gate.reserveServiceStart()
    internal fun finishServiceStart(id: String) = gate.finishServiceStart(id)
}
