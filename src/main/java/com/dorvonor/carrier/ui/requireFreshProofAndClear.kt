/*
 * Calls requireFreshProof on the encrypted recovery store for the scope, then clears the pending
 * journal entry.
 */
package com.dorvonor.carrier.ui

import android.content.Context
import com.dorvonor.carrier.data.DeliveryRecoveryStore
import com.dorvonor.carrier.data.PendingStationVerification
import com.dorvonor.carrier.data.StationVerificationJournal
import com.dorvonor.carrier.data.StationVerificationScope

internal suspend fun requireFreshProofAndClear(
    context: Context,
    stationVerificationScope: StationVerificationScope,
    verificationJournal: StationVerificationJournal,
    pendingStationVerification: PendingStationVerification,
) {
    // This runs first, so if it throws, clear is skipped and the journal entry stays.
    DeliveryRecoveryStore.encrypted(context).requireFreshProof(stationVerificationScope)
    verificationJournal.clear(pendingStationVerification)
}
