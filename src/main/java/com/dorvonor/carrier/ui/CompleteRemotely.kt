/*
 * Sends a stored completion command to the tracking API through a new client, passing the
 * command's id, proof id and original request time rather than the current time.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.DurableCompletion
import com.dorvonor.carrier.data.TrackingApiClient
import com.dorvonor.carrier.data.TrackingApiOutcome
import com.dorvonor.carrier.domain.TrackingRunConfig

internal suspend fun completeRemotely(
    run: TrackingRunConfig,
    command: DurableCompletion
): TrackingApiOutcome = TrackingApiClient().complete(
    run,
    command.id,
    command.proofId,
    command.requestedAtEpochMillis
)
