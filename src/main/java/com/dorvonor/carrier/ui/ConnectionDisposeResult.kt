/*
 * Adapts a connection guard to Compose disposal, so disposing the effect invalidates the guard.
 */
package com.dorvonor.carrier.ui

import androidx.compose.runtime.DisposableEffectResult

class ConnectionDisposeResult(
    private val connection: DeliveryRecoveryConnectionGuard
) : DisposableEffectResult {
    override fun dispose() = connection.invalidate()
}
