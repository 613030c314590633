/*
 * Clears the journal's pending request for a station scope only once the store has a record for
 * that scope, calling requireFreshProof on the scope before the clear.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.DeliveryRecoveryStore
import com.dorvonor.carrier.data.PendingStationVerification
import com.dorvonor.carrier.data.StationVerificationJournal
import com.dorvonor.carrier.data.StationVerificationScope

import kotlin.jvm.internal.Ref

/**
 * Invalidate only the station request whose verified proof now exists locally.
 */
internal suspend fun cleanUpRecoveredVerification(
    store: DeliveryRecoveryStore,
    target: StationVerificationScope,
    journal: StationVerificationJournal,
    request: Ref.ObjectRef<PendingStationVerification>
) {
    val persisted = store.find(target) != null
    // A null result from find leaves both the store and the journal untouched.
    if (persisted) {
        store.requireFreshProof(target)
        journal.clear(request.element)
    }
}
