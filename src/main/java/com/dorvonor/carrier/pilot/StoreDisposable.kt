/*
 * Closes the given PilotStore when the owning DisposableEffect is disposed.
 */
package com.dorvonor.carrier.pilot

import androidx.compose.runtime.DisposableEffectResult

class StoreDisposable(
    private val store: PilotStore
) : DisposableEffectResult {
    override fun dispose() {
        store.close()
    }
}
