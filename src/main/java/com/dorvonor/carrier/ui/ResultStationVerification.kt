/*
 * Runs a station verification through DeliveryRecoveryContentVerify.send and returns its
 * StationApiOutcome unchanged.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.PendingStationVerification
import com.dorvonor.carrier.data.StationApiOutcome
import com.dorvonor.carrier.data.StationVerificationScope
import com.dorvonor.carrier.domain.ServerConfig
import com.dorvonor.carrier.domain.VerifiedStationArrivalProof

import kotlin.jvm.internal.Ref

internal suspend fun resultStationVerification(
    snapshot: ServerConfig,
    request: Ref.ObjectRef<PendingStationVerification>,
    target: StationVerificationScope,
    deviceId: String
): StationApiOutcome<VerifiedStationArrivalProof> {
    // The holder itself is passed rather than request.element, so send reads whatever request the
    // holder points to when it runs.
    return DeliveryRecoveryContentVerify.send(snapshot, request, target, deviceId)
}
