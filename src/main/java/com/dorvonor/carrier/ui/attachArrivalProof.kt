/*
 * Stores a verified station arrival proof for the given scope in the encrypted delivery recovery
 * store. Returns the recoverable delivery that attachProof yields, or null.
 */
package com.dorvonor.carrier.ui

import android.content.Context
import com.dorvonor.carrier.data.DeliveryRecoveryStore
import com.dorvonor.carrier.data.RecoverableDelivery
import com.dorvonor.carrier.data.StationApiOutcome
import com.dorvonor.carrier.data.StationVerificationScope
import com.dorvonor.carrier.domain.VerifiedStationArrivalProof

/**
 * Callers must pass a Success outcome, because the cast throws ClassCastException for any other
 * variant.
 */
internal suspend fun attachArrivalProof(
    context: Context,
    stationVerificationScope: StationVerificationScope,
    successfulOutcome: StationApiOutcome<VerifiedStationArrivalProof>,
): RecoverableDelivery? = DeliveryRecoveryStore.encrypted(context).attachProof(
    scope = stationVerificationScope,
    proof = (successfulOutcome as StationApiOutcome.Success<VerifiedStationArrivalProof>).value,
)
