/*
 * Fetches registered station destinations off the main thread and writes the outcome into the
 * caller's Compose state holders. A failure clears the list, marks the connection unverified and
 * shows the server's message. A success marks the connection verified, clears any rejection and
 * stores the list with a count message. The loading flag is cleared once the request returns,
 * whichever the outcome.
 */
package com.dorvonor.carrier.ui

import androidx.compose.runtime.MutableState
import com.dorvonor.carrier.data.SavedTrackingConfiguration
import com.dorvonor.carrier.data.StationApiClient
import com.dorvonor.carrier.data.StationApiOutcome
import com.dorvonor.carrier.domain.RegisteredStationDestination
import com.dorvonor.carrier.domain.ServerEndpointValidator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun syncRegisteredDestinations(
    stationApi: StationApiClient,
    endpoint: ServerEndpointValidator.Validation,
    initialConfiguration: SavedTrackingConfiguration,
    organizationId: String,
    serverToken: MutableState<String>,
    registeredDestinationsLoading: MutableState<Boolean>,
    serverConnectionVerified: MutableState<Boolean>,
    serverAuthorizationRejected: MutableState<Boolean>,
    registeredDestinations: MutableState<List<RegisteredStationDestination>>,
    registeredDestinationsMessage: MutableState<String>
) {
    // Only the network call runs on the IO dispatcher, and every state write below happens back on
    // the caller's context.
    val result = withContext(Dispatchers.IO) {
        stationApi.fetchRegisteredDestinations(
            endpointUrl = endpoint.normalizedUrl!!,
            apiToken = serverToken.value.trim(),
            deviceId = initialConfiguration.deviceId,
            organizationId = organizationId
        )
    }
    registeredDestinationsLoading.value = false
    when (result) {
        is StationApiOutcome.Failure -> {
            serverConnectionVerified.value = false
            // A non-retryable failure means the server rejected the credentials
            serverAuthorizationRejected.value = !result.retryable
            // Destinations from an earlier success are dropped, so a failed sync shows no stale
            // list.
            registeredDestinations.value = emptyList()
            registeredDestinationsMessage.value = result.message
        }
        is StationApiOutcome.Success -> {
            serverConnectionVerified.value = true
            serverAuthorizationRejected.value = false
            registeredDestinations.value = result.value
            // The message embeds the list size, so three destinations put 3 into the text.
            registeredDestinationsMessage.value =
                "등록 배송지 ${result.value.size}곳을 서버 기준값으로 불러왔습니다."
        }
    }
}
