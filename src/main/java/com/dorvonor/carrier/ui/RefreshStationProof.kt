/*
 * Drops the verified station arrival proof when the tracking runtime asks for a refresh, and shows
 * the runtime's status message instead. Otherwise both states keep their current values.
 */
package com.dorvonor.carrier.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.dorvonor.carrier.domain.VerifiedStationArrivalProof
import com.dorvonor.carrier.tracking.TrackingRuntimeState

internal fun refreshStationProof(
    runtime: State<TrackingRuntimeState>,
    verifiedStationProof: MutableState<VerifiedStationArrivalProof?>,
    stationVerificationMessage: MutableState<String>,
) {
    if (runtime.value.stationProofRefreshRequired) {
        verifiedStationProof.value = null
        stationVerificationMessage.value = runtime.value.statusMessage
    }
}
