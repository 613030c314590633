/*
 * Builds an ABORT end draft from the current field snapshot, the root summary and the entered end
 * reason, then hands it to the onCensus callback.
 */
package com.dorvonor.carrier.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dorvonor.carrier.data.AmmunitionCensusDraft
import com.dorvonor.carrier.data.AmmunitionCensusSummary
import com.dorvonor.carrier.data.AmmunitionFieldSnapshot
import com.dorvonor.carrier.data.MobileAmmunitionCensusJson

/**
 * 입력된 종료 사유와 함께 ABORT 종료 draft를 제출한다.
 */
internal suspend fun abortCensus(
    onCensus: suspend (AmmunitionCensusDraft) -> Unit,
    root: AmmunitionCensusSummary,
    canEnd: Boolean,
    currentModel: State<AmmunitionFieldSnapshot>,
    endReason: MutableState<String>,
) {
    // Both states are read once, at call time, so later edits to endReason are not sent; canEnd is
    // passed through unchanged.
    onCensus(
        MobileAmmunitionCensusJson.end(
            currentModel.value,
            root,
            canEnd,
            "ABORT",
            endReason.value,
            true,
        ),
    )
}
