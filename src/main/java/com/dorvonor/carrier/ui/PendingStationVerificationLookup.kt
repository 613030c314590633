/*
 * Returns the pending station verification, if any, that the journal holds for the scope built
 * from the URL, the session and the saved configuration's device id.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.PendingStationVerification
import com.dorvonor.carrier.data.SavedTrackingConfiguration
import com.dorvonor.carrier.data.StationVerificationJournal
import com.dorvonor.carrier.data.StationVerificationScope
import com.dorvonor.carrier.domain.TrackingSession

internal fun pendingStationVerificationLookup(
    verificationJournal: StationVerificationJournal,
    url: String,
    session: TrackingSession,
    initialConfiguration: SavedTrackingConfiguration,
): PendingStationVerification? =
    verificationJournal.pending(
        StationVerificationScope.from(
            url,
            session,
            initialConfiguration.deviceId,
        ),
    )
