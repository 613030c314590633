/*
 * Asks the journal to prepare a pending verification for the given scope, passing the request
 * token as its QR token, and returns the resulting PendingStationVerification.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.PendingStationVerification
import com.dorvonor.carrier.data.StationVerificationJournal
import com.dorvonor.carrier.data.StationVerificationScope

private suspend fun prepareVerification(
    verificationJournal: StationVerificationJournal,
    stationVerificationScope: StationVerificationScope,
    requestToken: String,
): PendingStationVerification = verificationJournal.prepare(
    scope = stationVerificationScope,
    qrToken = requestToken,
)
