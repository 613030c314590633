/*
 * Turns a count entered for the active census unit into a draft and hands it to the caller's
 * onCount callback.
 */
package com.dorvonor.carrier.ui

import androidx.compose.runtime.State

import com.dorvonor.carrier.data.AmmunitionCensusDetail
import com.dorvonor.carrier.data.AmmunitionDraft
import com.dorvonor.carrier.data.AmmunitionFieldSnapshot
import com.dorvonor.carrier.data.MobileAmmunitionCensusJson

internal suspend fun submitCount(
    onCount: suspend (AmmunitionDraft) -> Unit,
    activeDetail: AmmunitionCensusDetail,
    count: Int,
    reason: String,
    currentModel: State<AmmunitionFieldSnapshot?>
) {
    // The snapshot is read first, so a null snapshot throws before onCount runs.
    val draft = MobileAmmunitionCensusJson.countDraft(
        requireNotNull(currentModel.value),
        activeDetail.census,
        activeDetail.unit,
        count,
        reason,
        true
    )
    onCount(draft)
}
