/*
 * Re-checks the build server connection and reloads its registered destinations into Compose
 * state. The verified, rejected and destination values are cleared first. The fetch runs only when
 * the URL validates to a normalized endpoint and the token is not blank. It then stores either the
 * destination list with a count message, or the failure message with the rejection flag.
 */
package com.dorvonor.carrier.ui

import androidx.compose.runtime.MutableState

import com.dorvonor.carrier.data.SavedTrackingConfiguration
import com.dorvonor.carrier.data.StationApiClient
import com.dorvonor.carrier.data.StationApiOutcome
import com.dorvonor.carrier.domain.BuildServerEndpoint
import com.dorvonor.carrier.domain.RegisteredStationDestination

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun refreshRegisteredDestinations(
    serverConnectionVerified: MutableState<Boolean>,
    serverAuthorizationRejected: MutableState<Boolean>,
    registeredDestinations: MutableState<List<RegisteredStationDestination>>,
    serverUrl: MutableState<String>,
    serverToken: MutableState<String>,
    registeredDestinationsLoading: MutableState<Boolean>,
    stationApi: StationApiClient,
    initialConfiguration: SavedTrackingConfiguration,
    organizationId: String,
    registeredDestinationsMessage: MutableState<String>,
) {
    serverConnectionVerified.value = false
    serverAuthorizationRejected.value = false
    registeredDestinations.value = emptyList()
    val endpointValidation = BuildServerEndpoint.validate(serverUrl.value)
    val endpoint = endpointValidation.normalizedUrl
    if (endpoint != null && serverToken.value.isNotBlank()) {
        // Waits 600 ms before setting the loading flag or calling the server, so if the calling
        // coroutine is cancelled during the wait, no request is made.
        delay(600)
        registeredDestinationsLoading.value = true
        val result = try {
            withContext(Dispatchers.IO) {
                stationApi.fetchRegisteredDestinations(
                    endpoint,
                    serverToken.value.trim(),
                    initialConfiguration.deviceId,
                    organizationId,
                )
            }
        } finally {
            // Runs in finally so the loading flag is cleared even when the fetch throws or is
            // cancelled; the exception still propagates.
            registeredDestinationsLoading.value = false
        }
        when (result) {
            is StationApiOutcome.Success -> {
                serverConnectionVerified.value = true
                registeredDestinations.value = result.value
                registeredDestinationsMessage.value =
                    "연결 확인 · 등록 배송지 ${result.value.size}곳"
            }
            is StationApiOutcome.Failure -> {
                // Only a non-retryable failure marks authorization as rejected; a retryable one
                // leaves the flag false.
                serverAuthorizationRejected.value = !result.retryable
                registeredDestinationsMessage.value = result.message
            }
        }
    }
}
