/*
 * Builds a draft that ends the given census with the fixed "COMPLETE" value and the typed end
 * reason, then passes it to onCensus.
 */
package com.dorvonor.carrier.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.dorvonor.carrier.data.AmmunitionCensusDraft
import com.dorvonor.carrier.data.AmmunitionCensusSummary
import com.dorvonor.carrier.data.AmmunitionFieldSnapshot
import com.dorvonor.carrier.data.MobileAmmunitionCensusJson

internal suspend fun submitEnd(
    onCensus: suspend (AmmunitionCensusDraft) -> Unit,
    root: AmmunitionCensusSummary,
    canEnd: Boolean,
    currentModel: State<AmmunitionFieldSnapshot?>,
    endReason: MutableState<String>
) {
    // canEnd is passed through without being checked here, and endReason is read but not cleared.
    val draft = MobileAmmunitionCensusJson.end(
        requireNotNull(currentModel.value),
        root,
        canEnd,
        "COMPLETE",
        endReason.value,
        true
    )
    onCensus(draft)
}
