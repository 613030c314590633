/*
 * Keeps the app's tracking setup across launches in one private SharedPreferences file, sending
 * credentials (server token, station terminal credential, enrollment claim) to SecureSecretStore
 * and everything else to plain preference keys. load rebuilds a SavedTrackingConfiguration from
 * both stores, fills defaults and drops groups that are only partly stored. Each save or clear
 * method writes or removes one group of keys: server with destination and cargo, device role,
 * station enrollment, pending device enrollment, or verified arrival proof. Doubles are kept as
 * raw bit patterns in long entries, so every read and write goes through toBits and fromBits. A
 * secret found in plain preferences is moved to the secure store the first time it is read.
 */
package com.dorvonor.carrier.data

import android.content.Context

import com.dorvonor.carrier.domain.CargoConfig
import com.dorvonor.carrier.domain.DestinationConfig
import com.dorvonor.carrier.domain.DeviceRole
import com.dorvonor.carrier.domain.RegisteredStationDestination
import com.dorvonor.carrier.domain.ServerConfig
import com.dorvonor.carrier.domain.StationTerminalEnrollment
import com.dorvonor.carrier.domain.VerifiedStationArrivalProof

import java.util.UUID

/**
 * Holds no data of its own beyond the two store handles, so instances built over the same context
 * read and write the same preferences file.
 */
class TrackingPreferences(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    private val secretStore = SecureSecretStore(context)

    fun load(): SavedTrackingConfiguration {
        // The device id is created once. If the key is missing or blank, a new id of the form
        // "android-" plus a random UUID is stored, and later loads return that same value.
        val deviceId = preferences.getString(KEY_DEVICE_ID, null)
            ?.takeIf { it.isNotBlank() }
            ?: "android-${UUID.randomUUID()}".also { preferences.edit().putString(KEY_DEVICE_ID, it).apply() }

        // Whether a destination exists depends only on the latitude key. A missing label falls
        // back to a fixed default, and a missing radius falls back to the bits of 100.0, so the
        // radius reads back as 100 metres.
        val destination = if (preferences.contains(KEY_DESTINATION_LATITUDE)) {
            DestinationConfig(
                label = preferences.getString(KEY_DESTINATION_LABEL, "도착지").orEmpty(),
                latitude = preferences.getLong(KEY_DESTINATION_LATITUDE, 0L).let(Double::fromBits),
                longitude = preferences.getLong(KEY_DESTINATION_LONGITUDE, 0L).let(Double::fromBits),
                radiusMeters = preferences.getLong(KEY_DESTINATION_RADIUS, 100.0.toBits()).let(Double::fromBits),
            )
        } else {
            null
        }
        // A station enrollment is built only when a terminal credential exists in either store.
        // The station label also serves as the label of the nested destination, because
        // saveStationEnrollment does not store the destination's own label.
        val stationEnrollment = readAndMigrateSecret(KEY_STATION_CREDENTIAL)?.let { credential ->
            StationTerminalEnrollment(
                serverBaseUrl = preferences.getString(KEY_STATION_SERVER_URL, "").orEmpty(),
                terminalId = preferences.getString(KEY_STATION_TERMINAL_ID, "").orEmpty(),
                terminalLabel = preferences
                    .getString(KEY_STATION_TERMINAL_LABEL, null)
                    ?.takeIf { it.isNotBlank() },
                stationId = preferences.getString(KEY_STATION_ID, "").orEmpty(),
                stationLabel = preferences.getString(KEY_STATION_LABEL, "").orEmpty(),
                destination = DestinationConfig(
                    label = preferences.getString(KEY_STATION_LABEL, "").orEmpty(),
                    latitude = preferences.getLong(KEY_STATION_LATITUDE, 0L).let(Double::fromBits),
                    longitude = preferences.getLong(KEY_STATION_LONGITUDE, 0L).let(Double::fromBits),
                    radiusMeters = preferences.getLong(KEY_STATION_RADIUS, 100.0.toBits()).let(Double::fromBits),
                ),
                terminalCredential = credential,
            )
        }?.takeIf {
            // Drops the whole enrollment when a required field is blank. For example, a stored
            // credential with an empty station id gives null. A blank terminal label or station
            // label does not drop it.
            it.serverBaseUrl.isNotBlank() &&
                it.terminalId.isNotBlank() &&
                it.stationId.isNotBlank() &&
                it.terminalCredential.isNotBlank()
        }
        // A registered destination needs a stored destination and also a non-blank station id and
        // fingerprint. If either one is missing, only the plain destination is returned. Kind
        // defaults to "custom" and the update time defaults to 0.
        val registeredDestination = destination?.let {
            val stationId = preferences.getString(KEY_DESTINATION_STATION_ID, null)?.takeIf(String::isNotBlank)
            val fingerprint = preferences.getString(KEY_DESTINATION_FINGERPRINT, null)?.takeIf(String::isNotBlank)
            if (stationId == null || fingerprint == null) {
                null
            } else {
                RegisteredStationDestination(
                    stationId = stationId,
                    kind = preferences.getString(KEY_DESTINATION_STATION_KIND, "custom").orEmpty(),
                    destination = it,
                    destinationFingerprint = fingerprint,
                    updatedAtEpochMillis = preferences.getLong(KEY_DESTINATION_STATION_UPDATED_AT, 0L),
                )
            }
        }

        // With no saved URL the server falls back to PUBLIC_CONTROL_SERVER_URL, and with no token
        // in either store the token is an empty string. Cargo exists only if a description key is
        // present. Quantity is parsed leniently, so "2.5" gives 2.5 and "abc" gives null. A stored
        // role name that matches no DeviceRole entry gives null. A pending enrollment needs both
        // the plain request id and the secret claim, and its server URL falls back to the main
        // server URL.
        return SavedTrackingConfiguration(
            server = ServerConfig(
                baseUrl = preferences.getString(KEY_SERVER_URL, PUBLIC_CONTROL_SERVER_URL).orEmpty(),
                bearerToken = readAndMigrateSecret(KEY_SERVER_TOKEN).orEmpty(),
            ),
            destination = destination,
            cargo = preferences.getString(KEY_CARGO_DESCRIPTION, null)?.let { description ->
                CargoConfig(
                    description = description,
                    quantity = preferences.getString(KEY_CARGO_QUANTITY, null)?.toDoubleOrNull(),
                    unit = preferences.getString(KEY_CARGO_UNIT, null)?.takeIf(String::isNotBlank),
                )
            },
            deviceId = deviceId,
            deviceRole = preferences.getString(KEY_DEVICE_ROLE, null)?.let { value ->
                DeviceRole.entries.firstOrNull { it.name == value }
            },
            stationEnrollment = stationEnrollment,
            verifiedStationProof = readVerifiedStationProof(),
            registeredDestination = registeredDestination,
            pendingDeviceEnrollment = preferences.getString(KEY_DEVICE_ENROLLMENT_REQUEST_ID, null)?.let { requestId ->
                secretStore.get(KEY_DEVICE_ENROLLMENT_CLAIM)?.let { claim ->
                    PendingDeviceEnrollment(
                        requestId = requestId,
                        claimSecret = claim,
                        serverBaseUrl = preferences.getString(KEY_DEVICE_ENROLLMENT_SERVER_URL, null)
                            ?: preferences.getString(KEY_SERVER_URL, PUBLIC_CONTROL_SERVER_URL).orEmpty(),
                        expiresAtEpochMillis = preferences.getLong(KEY_DEVICE_ENROLLMENT_EXPIRES_AT, 0L),
                    )
                }
            },
        )
    }

    /**
     * Proof fields live in plain preferences, not the secure store. The proof id alone decides
     * whether a proof exists. When the id is present, the other fields fall back to empty strings
     * and 0.
     */
    fun readVerifiedStationProof(): VerifiedStationArrivalProof? {
        val proofId = preferences.getString(KEY_PROOF_ID, null)?.takeIf(String::isNotBlank) ?: return null
        return VerifiedStationArrivalProof(
            proofId = proofId,
            verificationId = preferences.getString(KEY_PROOF_VERIFICATION_ID, "").orEmpty(),
            organizationId = preferences.getString(KEY_PROOF_ORGANIZATION_ID, "").orEmpty(),
            tripId = preferences.getString(KEY_PROOF_TRIP_ID, "").orEmpty(),
            sessionId = preferences.getString(KEY_PROOF_SESSION_ID, "").orEmpty(),
            stationId = preferences.getString(KEY_PROOF_STATION_ID, "").orEmpty(),
            stationLabel = preferences.getString(KEY_PROOF_STATION_LABEL, "").orEmpty(),
            verifiedAtEpochMillis = preferences.getLong(KEY_PROOF_VERIFIED_AT, 0L),
        )
    }

    fun savePendingDeviceEnrollment(enrollment: PendingDeviceEnrollment) {
        // The claim is written to the secure store before the request id is written. Because load
        // needs both halves, a request id without a stored claim yields no pending enrollment.
        secretStore.put(KEY_DEVICE_ENROLLMENT_CLAIM, enrollment.claimSecret)
        preferences.edit()
            .putString(KEY_DEVICE_ENROLLMENT_REQUEST_ID, enrollment.requestId)
            .putString(KEY_DEVICE_ENROLLMENT_SERVER_URL, enrollment.serverBaseUrl)
            .putLong(KEY_DEVICE_ENROLLMENT_EXPIRES_AT, enrollment.expiresAtEpochMillis)
            .apply()
    }

    fun clearPendingDeviceEnrollment() {
        // Removes the claim from the secure store and the three plain keys together, so load finds
        // no half-stored enrollment.
        secretStore.remove(KEY_DEVICE_ENROLLMENT_CLAIM)
        preferences.edit()
            .remove(KEY_DEVICE_ENROLLMENT_REQUEST_ID)
            .remove(KEY_DEVICE_ENROLLMENT_SERVER_URL)
            .remove(KEY_DEVICE_ENROLLMENT_EXPIRES_AT)
            .apply()
    }

    /**
     * The flag key includes the role's enum name, so each role keeps its own flag, and renaming an
     * enum constant makes its guide count as unseen again.
     */
    fun hasSeenGuide(role: DeviceRole): Boolean = preferences.getBoolean("guide_v1_${role.name}", false)

    fun markGuideSeen(role: DeviceRole) {
        preferences.edit().putBoolean("guide_v1_${role.name}", true).apply()
    }

    fun saveDeviceCredential(serverUrl: String, credential: String) {
        // The device credential is stored under the same secret key that load reads as the bearer
        // token. Any pending enrollment is then cleared along with its claim.
        secretStore.put(KEY_SERVER_TOKEN, credential)
        clearPendingDeviceEnrollment()
        preferences.edit()
            .putString(KEY_SERVER_URL, serverUrl)
            .remove(KEY_DEVICE_ENROLLMENT_REQUEST_ID)
            .apply()
    }

    /**
     * Overwrites the server, destination and cargo groups in one editor, so they are stored
     * together.
     */
    fun save(
        server: ServerConfig,
        destination: DestinationConfig,
        cargo: CargoConfig,
        registeredDestination: RegisteredStationDestination?,
    ) {
        // The token goes to the secure store, and the same edit removes any plain copy under that
        // key, so readAndMigrateSecret finds nothing left to migrate.
        secretStore.put(KEY_SERVER_TOKEN, server.bearerToken)
        // With SharedPreferences, passing a null string to putString removes the key. A null cargo
        // quantity or unit therefore removes the stored value, and load reads it back as null. A
        // quantity of 3.0 is stored as "3.0".
        preferences.edit()
            .putString(KEY_SERVER_URL, server.baseUrl)
            .remove(KEY_SERVER_TOKEN)
            .putString(KEY_DESTINATION_LABEL, destination.label)
            .putLong(KEY_DESTINATION_LATITUDE, destination.latitude.toBits())
            .putLong(KEY_DESTINATION_LONGITUDE, destination.longitude.toBits())
            .putLong(KEY_DESTINATION_RADIUS, destination.radiusMeters.toBits())
            .putString(KEY_CARGO_DESCRIPTION, cargo.description)
            .putString(KEY_CARGO_QUANTITY, cargo.quantity?.toString())
            .putString(KEY_CARGO_UNIT, cargo.unit)
            .also { editor ->
                if (registeredDestination == null) {
                    // Removing all four keys stops load from pairing the new destination with
                    // station data left from an earlier save.
                    editor.remove(KEY_DESTINATION_STATION_ID)
                        .remove(KEY_DESTINATION_STATION_KIND)
                        .remove(KEY_DESTINATION_FINGERPRINT)
                        .remove(KEY_DESTINATION_STATION_UPDATED_AT)
                } else {
                    // The fingerprint and station id written here are the two values load requires
                    // before it builds a RegisteredStationDestination.
                    editor.putString(KEY_DESTINATION_STATION_ID, registeredDestination.stationId)
                        .putString(KEY_DESTINATION_STATION_KIND, registeredDestination.kind)
                        .putString(KEY_DESTINATION_FINGERPRINT, registeredDestination.destinationFingerprint)
                        .putLong(KEY_DESTINATION_STATION_UPDATED_AT, registeredDestination.updatedAtEpochMillis)
                }
            }
            .apply()
    }

    fun saveDeviceRole(role: DeviceRole) {
        // The role is stored by enum name, and load matches it back against DeviceRole.entries.
        preferences.edit().putString(KEY_DEVICE_ROLE, role.name).apply()
    }

    fun clearDeviceRoleAndStation() {
        // Clears the role, the station enrollment and the verified proof together.
        // clearStationEnrollment leaves the role and the proof in place.
        secretStore.remove(KEY_STATION_CREDENTIAL)
        preferences.edit()
            .remove(KEY_DEVICE_ROLE)
            .remove(KEY_STATION_SERVER_URL)
            .remove(KEY_STATION_TERMINAL_ID)
            .remove(KEY_STATION_TERMINAL_LABEL)
            .remove(KEY_STATION_ID)
            .remove(KEY_STATION_LABEL)
            .remove(KEY_STATION_LATITUDE)
            .remove(KEY_STATION_LONGITUDE)
            .remove(KEY_STATION_RADIUS)
            .remove(KEY_STATION_CREDENTIAL)
            .remove(KEY_PROOF_ID)
            .remove(KEY_PROOF_VERIFICATION_ID)
            .remove(KEY_PROOF_ORGANIZATION_ID)
            .remove(KEY_PROOF_TRIP_ID)
            .remove(KEY_PROOF_SESSION_ID)
            .remove(KEY_PROOF_STATION_ID)
            .remove(KEY_PROOF_STATION_LABEL)
            .remove(KEY_PROOF_VERIFIED_AT)
            .apply()
    }

    fun saveStationEnrollment(enrollment: StationTerminalEnrollment) {
        // The credential goes to the secure store, and the plain key is removed in the same edit.
        // A null terminal label removes its key, and load treats a missing label as null. The
        // destination's label is not stored.
        secretStore.put(KEY_STATION_CREDENTIAL, enrollment.terminalCredential)
        preferences.edit()
            .putString(KEY_STATION_SERVER_URL, enrollment.serverBaseUrl)
            .putString(KEY_STATION_TERMINAL_ID, enrollment.terminalId)
            .putString(KEY_STATION_TERMINAL_LABEL, enrollment.terminalLabel)
            .putString(KEY_STATION_ID, enrollment.stationId)
            .putString(KEY_STATION_LABEL, enrollment.stationLabel)
            .putLong(KEY_STATION_LATITUDE, enrollment.destination.latitude.toBits())
            .putLong(KEY_STATION_LONGITUDE, enrollment.destination.longitude.toBits())
            .putLong(KEY_STATION_RADIUS, enrollment.destination.radiusMeters.toBits())
            .remove(KEY_STATION_CREDENTIAL)
            .apply()
    }

    fun clearStationEnrollment() {
        secretStore.remove(KEY_STATION_CREDENTIAL)
        // Removes the same station keys as clearDeviceRoleAndStation but keeps the device role and
        // the proof.
        preferences.edit()
            .remove(KEY_STATION_SERVER_URL)
            .remove(KEY_STATION_TERMINAL_ID)
            .remove(KEY_STATION_TERMINAL_LABEL)
            .remove(KEY_STATION_ID)
            .remove(KEY_STATION_LABEL)
            .remove(KEY_STATION_LATITUDE)
            .remove(KEY_STATION_LONGITUDE)
            .remove(KEY_STATION_RADIUS)
            .remove(KEY_STATION_CREDENTIAL)
            .apply()
    }

    fun saveVerifiedStationProof(proof: VerifiedStationArrivalProof) {
        // Uses commit instead of apply, so the write finishes on the calling thread and reports
        // whether it succeeded.
        val committed = preferences.edit()
            .putString(KEY_PROOF_ID, proof.proofId)
            .putString(KEY_PROOF_VERIFICATION_ID, proof.verificationId)
            .putString(KEY_PROOF_ORGANIZATION_ID, proof.organizationId)
            .putString(KEY_PROOF_TRIP_ID, proof.tripId)
            .putString(KEY_PROOF_SESSION_ID, proof.sessionId)
            .putString(KEY_PROOF_STATION_ID, proof.stationId)
            .putString(KEY_PROOF_STATION_LABEL, proof.stationLabel)
            .putLong(KEY_PROOF_VERIFIED_AT, proof.verifiedAtEpochMillis)
            .commit()
        // If the write fails, this throws IllegalStateException, so callers never go on as if an
        // unsaved proof were stored.
        check(committed) { "Could not persist verified station proof" }
    }

    fun clearVerifiedStationProof() {
        // Removing the proof id is enough to make readVerifiedStationProof return null. The other
        // keys are removed so no fields are left behind.
        preferences.edit()
            .remove(KEY_PROOF_ID)
            .remove(KEY_PROOF_VERIFICATION_ID)
            .remove(KEY_PROOF_ORGANIZATION_ID)
            .remove(KEY_PROOF_TRIP_ID)
            .remove(KEY_PROOF_SESSION_ID)
            .remove(KEY_PROOF_STATION_ID)
            .remove(KEY_PROOF_STATION_LABEL)
            .remove(KEY_PROOF_VERIFIED_AT)
            .apply()
    }

    // Reads a secret from the secure store, moving any legacy plain-preference value there first.
    private fun readAndMigrateSecret(key: String): String? {
        // A value already in the secure store takes precedence over any plain copy under the same
        // key.
        secretStore.get(key)?.let { return it }
        // A blank plain value counts as absent and is left where it is.
        val legacy = preferences.getString(key, null)?.takeIf(String::isNotBlank) ?: return null
        // The value is copied before the plain key is removed, so at every step it exists in at
        // least one store.
        secretStore.put(key, legacy)
        preferences.edit().remove(key).apply()
        return legacy
    }

    /**
     * Every stored value is found through these key strings. Changing a string leaves the data
     * saved under the old key unread.
     */
    private companion object {
        const val PREFERENCES_NAME = "tracking_connection"
        /**
         * Used as the server URL whenever none has been saved, both for the main server and for a
         * pending enrollment.
         */
        const val PUBLIC_CONTROL_SERVER_URL = "https://tracking-hub.example"
        const val KEY_SERVER_URL = "server_url"
        const val KEY_SERVER_TOKEN = "server_token"
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_DESTINATION_LABEL = "destination_label"
        const val KEY_DESTINATION_LATITUDE = "destination_latitude"
        const val KEY_DESTINATION_LONGITUDE = "destination_longitude"
        const val KEY_DESTINATION_RADIUS = "destination_radius"
        const val KEY_CARGO_DESCRIPTION = "cargo_description"
        const val KEY_CARGO_QUANTITY = "cargo_quantity"
        const val KEY_CARGO_UNIT = "cargo_unit"
        const val KEY_DEVICE_ROLE = "device_role"
        const val KEY_STATION_SERVER_URL = "station_server_url"
        const val KEY_STATION_TERMINAL_ID = "station_terminal_id"
        const val KEY_STATION_TERMINAL_LABEL = "station_terminal_label"
        const val KEY_STATION_ID = "station_id"
        const val KEY_STATION_LABEL = "station_label"
        const val KEY_STATION_LATITUDE = "station_latitude"
        const val KEY_STATION_LONGITUDE = "station_longitude"
        const val KEY_STATION_RADIUS = "station_radius"
        const val KEY_STATION_CREDENTIAL = "station_credential"
        const val KEY_DESTINATION_STATION_ID = "destination_station_id"
        const val KEY_DESTINATION_STATION_KIND = "destination_station_kind"
        const val KEY_DESTINATION_FINGERPRINT = "destination_fingerprint"
        const val KEY_DESTINATION_STATION_UPDATED_AT = "destination_station_updated_at"
        const val KEY_DEVICE_ENROLLMENT_REQUEST_ID = "device_enrollment_request_id"
        const val KEY_DEVICE_ENROLLMENT_CLAIM = "device_enrollment_claim"
        const val KEY_DEVICE_ENROLLMENT_SERVER_URL = "device_enrollment_server_url"
        const val KEY_DEVICE_ENROLLMENT_EXPIRES_AT = "device_enrollment_expires_at"
        const val KEY_PROOF_ID = "station_proof_id"
        const val KEY_PROOF_VERIFICATION_ID = "station_proof_verification_id"
        const val KEY_PROOF_ORGANIZATION_ID = "station_proof_organization_id"
        const val KEY_PROOF_TRIP_ID = "station_proof_trip_id"
        const val KEY_PROOF_SESSION_ID = "station_proof_session_id"
        const val KEY_PROOF_STATION_ID = "station_proof_station_id"
        const val KEY_PROOF_STATION_LABEL = "station_proof_station_label"
        const val KEY_PROOF_VERIFIED_AT = "station_proof_verified_at"
    }
}
