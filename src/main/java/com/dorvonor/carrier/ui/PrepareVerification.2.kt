/*
 * Prepares a pending station verification in the journal for the given scope under a new token and
 * returns the journal's pending entry unchanged.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.PendingStationVerification
import com.dorvonor.carrier.data.StationVerificationJournal
import com.dorvonor.carrier.data.StationVerificationScope

internal suspend fun prepareVerification(
    journal: StationVerificationJournal,
    target: StationVerificationScope,
    newToken: String
): PendingStationVerification = journal.prepare(target, newToken)
