package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.PendingStationVerification
import com.dorvonor.carrier.data.StationVerificationJournal
import com.dorvonor.carrier.data.StationVerificationScope

/** Records a pending station verification for a scanned QR token within the given scope. */
fun requestStationVerification(
    journal: StationVerificationJournal,
    scope: StationVerificationScope,
    qrToken: String
): PendingStationVerification = journal.requestForScan(scope, qrToken)
