/*
 * Passes to the journal's clear whatever pending verification the shared reference cell holds when
 * called, which may be null.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.PendingStationVerification
import com.dorvonor.carrier.data.StationVerificationJournal
import kotlin.jvm.internal.Ref

private suspend fun clearStationVerification(
    verificationJournal: StationVerificationJournal,
    pendingStationVerification: Ref.ObjectRef<PendingStationVerification?>,
) {
    verificationJournal.clear(pendingStationVerification.element)
}
