/*
 * Requests a QR for an existing terminal enrollment by running the API call on the IO dispatcher.
 * The calling coroutine suspends instead of blocking its thread, and the outcome is returned
 * unchanged.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.StationApiClient
import com.dorvonor.carrier.data.StationApiOutcome
import com.dorvonor.carrier.domain.StationIssuedQr
import com.dorvonor.carrier.domain.StationTerminalEnrollment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun issueStationQr(
    api: StationApiClient,
    registration: StationTerminalEnrollment,
): StationApiOutcome<StationIssuedQr> {
    val outcome =
        withContext(
            Dispatchers.IO,
        ) {
            api.issueQr(registration)
        }
    return outcome
}
