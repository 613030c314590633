/*
 * Builds a start-census draft from the lot, site and reason fields, awaits onCensus with it, then
 * selects the new census by the draft's command id.
 */
package com.dorvonor.carrier.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.dorvonor.carrier.data.AmmunitionCensusDraft
import com.dorvonor.carrier.data.AmmunitionFieldSnapshot
import com.dorvonor.carrier.data.MobileAmmunitionCensusJson

internal suspend fun submitStart(
    onCensus: suspend (AmmunitionCensusDraft) -> Unit,
    currentModel: State<AmmunitionFieldSnapshot?>,
    targetLot: MutableState<String>,
    targetSite: MutableState<String>,
    startReason: MutableState<String>,
    selectedId: MutableState<String>,
    unitNumber: MutableState<Int?>,
    unitsTrail: MutableState<List<Int>>,
    newMode: MutableState<Boolean>,
    startConfirmed: MutableState<Boolean>
) {
    val draft = MobileAmmunitionCensusJson.start(
        requireNotNull(currentModel.value),
        targetLot.value,
        targetSite.value,
        startReason.value
    )
    // Awaited before any state changes, so if onCensus throws, nothing is selected and the form
    // keeps its values.
    onCensus(draft)
    // Open the census that was just started and reset the start form.
    choose(selectedId, unitNumber, unitsTrail, newMode, draft.commandId)
    startReason.value = ""
    // Lot and site stay as typed; only the reason and confirmation flag are reset.
    startConfirmed.value = false
}
