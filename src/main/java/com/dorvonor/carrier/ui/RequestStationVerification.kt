package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.PendingStationVerification
import com.dorvonor.carrier.data.StationVerificationJournal
import com.dorvonor.carrier.data.StationVerificationScope

/** Looks up or creates the pending verification request for the scanned station token. */
internal suspend fun requestStationVerification(
    journal: StationVerificationJournal,
    target: StationVerificationScope,
    newToken: String
): PendingStationVerification = journal.requestForScan(target, newToken)
