/*
 * Function value that hands each verified station arrival proof it receives to the activity's
 * saveVerifiedStationProof without inspecting or changing it.
 */
package com.dorvonor.carrier

import com.dorvonor.carrier.domain.VerifiedStationArrivalProof

internal class SaveVerifiedStationProofAction(
    private val receiver: MainActivity,
) : (VerifiedStationArrivalProof) -> Unit {
    override fun invoke(
        proof: VerifiedStationArrivalProof,
    ) {
        receiver.saveVerifiedStationProof(proof)
    }
}
