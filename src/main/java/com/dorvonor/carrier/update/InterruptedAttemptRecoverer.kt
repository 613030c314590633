/*
 * Preserves the interrupted attempt record, but throws IllegalStateException first if an install
 * session is still pending.
 */
package com.dorvonor.carrier.update

internal class InterruptedAttemptRecoverer(private val model: CustodyUpdateModel) {
    fun recover() {
        val payloadsHavePendingInstall = CustodyInstallSessions.hasPending(model.app)
        check(!payloadsHavePendingInstall)
        CustodyInstallAttemptStore(model.app).preserveInterrupted()
    }
}
