/*
 * Identifies the trip session a station verification belongs to and derives the stable fingerprint
 * the journal uses as its key.
 */
package com.dorvonor.carrier.data

import com.dorvonor.carrier.domain.TrackingSession
import org.json.JSONArray

data class StationVerificationScope(
    val serverUrl: String,
    val organizationId: String,
    val tripId: String,
    val sessionId: String,
    val deviceId: String,
    val startedAtEpochMillis: Long = 0,
) {
    fun fingerprint(): String = JSONArray(
        listOf(serverUrl.trimEnd('/'), organizationId, tripId, sessionId, deviceId),
    ).toString().sha256()

    fun session(): TrackingSession = TrackingSession(organizationId, tripId, sessionId, startedAtEpochMillis)

    /**
     * Trip and session are ignored, so one connection matches every session scope recorded on it.
     */
    fun matchesConnection(serverUrl: String, organizationId: String, deviceId: String): Boolean =
        this.serverUrl.trimEnd('/') == serverUrl.trimEnd('/') &&
            this.organizationId == organizationId &&
            this.deviceId == deviceId

    companion object {
        fun from(serverUrl: String, session: TrackingSession, deviceId: String): StationVerificationScope =
            StationVerificationScope(
                serverUrl,
                session.organizationId,
                session.tripId,
                session.sessionId,
                deviceId,
                session.startedAtEpochMillis,
            )
    }
}
