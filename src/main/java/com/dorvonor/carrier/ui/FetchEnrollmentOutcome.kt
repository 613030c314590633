/*
 * Chooses between starting a device enrollment and polling one already under way: a pending
 * enrollment with a blank request id is sent as a new request, otherwise its status is queried.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.DeviceEnrollmentApiClient
import com.dorvonor.carrier.data.DeviceEnrollmentOutcome
import com.dorvonor.carrier.data.PendingDeviceEnrollment
import com.dorvonor.carrier.data.SavedTrackingConfiguration
import com.dorvonor.carrier.domain.ServerEndpointValidator

/**
 * The caller must pass a validation whose normalizedUrl is non-null, or either branch throws
 * NullPointerException.
 */
internal suspend fun fetchEnrollmentOutcome(
    pending: PendingDeviceEnrollment,
    client: DeviceEnrollmentApiClient,
    endpoint: ServerEndpointValidator.Validation,
    initialConfiguration: SavedTrackingConfiguration
): DeviceEnrollmentOutcome =
    if (pending.requestId.isBlank()) {
        client.request(
            baseUrl = endpoint.normalizedUrl!!,
            deviceId = initialConfiguration.deviceId,
            draft = pending
        )
    } else {
        client.status(
            baseUrl = endpoint.normalizedUrl!!,
            deviceId = initialConfiguration.deviceId,
            pending = pending
        )
    }
