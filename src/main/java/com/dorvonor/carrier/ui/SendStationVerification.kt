/*
 * Makes the same call with the same arguments as resultStationVerification, so both entry points
 * yield the same outcome.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.PendingStationVerification
import com.dorvonor.carrier.data.StationApiOutcome
import com.dorvonor.carrier.data.StationVerificationScope
import com.dorvonor.carrier.domain.ServerConfig
import com.dorvonor.carrier.domain.VerifiedStationArrivalProof

import kotlin.jvm.internal.Ref

internal suspend fun sendStationVerification(
    snapshot: ServerConfig,
    request: Ref.ObjectRef<PendingStationVerification>,
    target: StationVerificationScope,
    deviceId: String
): StationApiOutcome<VerifiedStationArrivalProof> {
    // The outcome is returned as is, with no retry or mapping added here.
    return DeliveryRecoveryContentVerify.send(snapshot, request, target, deviceId)
}
