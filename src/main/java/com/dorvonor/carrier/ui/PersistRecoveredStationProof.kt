package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.DeliveryRecoveryStore
import com.dorvonor.carrier.data.PendingStationVerification
import com.dorvonor.carrier.data.StationVerificationJournal
import com.dorvonor.carrier.domain.VerifiedStationArrivalProof

import kotlin.jvm.internal.Ref

/** Persists the recovered proof for the current request; returns whether it was saved. */
internal suspend fun persistRecoveredStationProof(
    journal: StationVerificationJournal,
    request: Ref.ObjectRef<PendingStationVerification>,
    proof: VerifiedStationArrivalProof,
    store: DeliveryRecoveryStore
): Boolean {
    // Reads the holder's element at call time, so the proof is tied to whatever request the holder
    // currently contains.
    return journal.persistRecoveredProof(request.element, proof, store)
}
