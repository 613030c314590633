/*
 * Returned from a DisposableEffect so that leaving composition sets stop to true.
 */
package com.dorvonor.carrier.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class StopCensusOnDispose(
    private val stop: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        stop.value = true
    }
}
