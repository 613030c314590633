/*
 * Builds the same sendStationVerification call as stationVerificationOutcome, forwarding the
 * client, endpoint, token, session and configuration.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.PendingStationVerification
import com.dorvonor.carrier.data.SavedTrackingConfiguration
import com.dorvonor.carrier.data.StationApiClient
import com.dorvonor.carrier.data.StationApiOutcome
import com.dorvonor.carrier.domain.ServerEndpointValidator
import com.dorvonor.carrier.domain.TrackingSession
import com.dorvonor.carrier.domain.VerifiedStationArrivalProof
import kotlin.jvm.internal.Ref

/**
 * A null initialConfiguration and a null cell element are both forwarded as they are. The result
 * is exactly the outcome that sendStationVerification returns.
 */
private suspend fun stationVerificationRequest(
    pendingStationVerification: Ref.ObjectRef<PendingStationVerification?>,
    stationApiClient: StationApiClient,
    validatedEndpoint: ServerEndpointValidator.Validation,
    requestToken: String,
    session: TrackingSession,
    initialConfiguration: SavedTrackingConfiguration?,
): StationApiOutcome<VerifiedStationArrivalProof> = sendStationVerification(
    client = stationApiClient,
    endpoint = validatedEndpoint,
    requestToken = requestToken,
    session = session,
    configuration = initialConfiguration,
    pending = pendingStationVerification.element,
)
