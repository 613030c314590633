/*
 * Registers this terminal with a station server and writes the result back into the caller's
 * Compose states. It works out the station id, runs the network call on the IO dispatcher and then
 * clears the registering flag. Finally it shows either the failure message or a success notice,
 * and on success hands the enrollment to onRegistered.
 */
package com.dorvonor.carrier.ui

import androidx.compose.runtime.MutableState
import com.dorvonor.carrier.data.StationApiClient
import com.dorvonor.carrier.data.StationApiOutcome
import com.dorvonor.carrier.domain.DestinationConfig
import com.dorvonor.carrier.domain.ServerEndpointValidator
import com.dorvonor.carrier.domain.StationTerminalEnrollment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun registerStation(
    terminalId: String,
    onRegistered: (StationTerminalEnrollment) -> Unit,
    selectedStationId: MutableState<String>,
    api: StationApiClient,
    endpoint: ServerEndpointValidator.Validation,
    customDestination: DestinationConfig,
    enrollmentToken: MutableState<String>,
    terminalLabel: MutableState<String>,
    registering: MutableState<Boolean>,
    notice: MutableState<String>,
) {
    // A custom station gets an id derived from the tail of the terminal id.
    val stationId =
        if (selectedStationId.value == "custom") {
            val prefix =
                "custom:"
            // takeLast keeps at most 36 characters, so a shorter terminal id is used whole, while
            // a 40-character id drops its first 4.
            val suffix =
                terminalId.takeLast(
                    36,
                )
            "$prefix$suffix"
        } else {
            selectedStationId.value
        }
    val outcome =
        withContext(
            Dispatchers.IO,
        ) {
            // normalizedUrl must be non-null here or the !! throws; the token and label are
            // trimmed, and a blank label is sent as null.
            api.register(
                baseUrl =
                    endpoint
                        .normalizedUrl!!,
                enrollmentToken =
                    enrollmentToken
                        .value
                        .trim(),
                terminalId = terminalId,
                terminalLabel =
                    terminalLabel
                        .value
                        .trim()
                        .ifBlank { null },
                stationId = stationId,
                destination =
                    customDestination,
            )
        }
    // Cleared once the call returns, before either outcome is handled.
    registering.value = false
    when (outcome) {
        is StationApiOutcome.Failure ->
            notice.value =
                outcome.message
        is StationApiOutcome.Success -> {
            // The token is cleared only on success, so after a failure it stays in place for
            // another attempt.
            enrollmentToken.value = ""
            notice.value =
                "등록 완료 · 단말 인증 정보를 이 단말에 안전하게 저장했습니다."
            onRegistered(outcome.value)
        }
    }
}
