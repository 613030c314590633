/*
 * Cleanup for a Compose disposable effect: on dispose it hides the screen lease, closes any held
 * prompt permit, clears that state to null, then reports not busy.
 */
package com.dorvonor.carrier.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class PromptPermitDisposable(
    private val lease: JourneyScreenLease,
    private val onBusyChanged: (Boolean) -> Unit,
    private val promptPermitState: MutableState<AutoCloseable?>
) : DisposableEffectResult {
    override fun dispose() {
        lease.setVisible(false)
        promptPermitState.value?.close()
        promptPermitState.value = null
        onBusyChanged(false)
    }
}
