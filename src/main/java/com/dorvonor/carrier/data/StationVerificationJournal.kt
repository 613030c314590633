/*
 * Keeps a journal of at most 20 unresolved station QR verification requests, one per session
 * scope, serialized as versioned JSON through an injected read/write pair. A request's id is
 * derived from the scope fingerprint and the token hash, and decoding recomputes both, so stored
 * entries that fail the checks throw instead of loading. All instances share one lock. Requests
 * leave the journal through clear, either directly or once a recovered proof has been attached to
 * the recovery store.
 */
package com.dorvonor.carrier.data

import android.content.Context
import com.dorvonor.carrier.domain.VerifiedStationArrivalProof
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

class StationVerificationJournal(
    private val read: () -> String?,
    private val write: (String?) -> Unit,
) {
    /**
     * Older entries may have no stored scope; a lookup by fingerprint fills in the caller's scope
     * and saves it, so a matching entry afterwards becomes recoverable.
     */
    fun pending(scope: StationVerificationScope): PendingStationVerification? = synchronized(lock) {
        decode().firstOrNull { it.scopeFingerprint == scope.fingerprint() }?.let { request ->
            request.scope?.let { request } ?: request.copy(scope = scope).also(::save)
        }
    }

    /**
     * Returns the pending requests whose stored scope matches the given server, organization and device.
     */
    fun recoverable(
        serverUrl: String,
        organizationId: String,
        deviceId: String,
    ): List<PendingStationVerification> = synchronized(lock) {
        // Entries without a scope never match, and trip and session are ignored, so several
        // sessions on the same connection can be returned.
        decode().filter { request ->
            request.scope?.let { scope ->
                scope.matchesConnection(serverUrl, organizationId, deviceId)
            } == true
        }
    }

    /**
     * Counts every entry, including those without a scope.
     */
    fun hasPendingForInstall(): Boolean = synchronized(lock) {
        decode().isNotEmpty()
    }

    /** Entries without a stored scope cannot be recovered. */
    fun hasLegacyUnrecoverable(): Boolean = synchronized(lock) {
        decode().any { it.scope == null }
    }

    /** Return a pending request for retry; a pending request with an oversized token is replaced by a new scan. */
    fun requestForScan(scope: StationVerificationScope, token: String): PendingStationVerification = synchronized(lock) {
        // Calling the other synchronized methods here is fine because JVM monitors are reentrant
        // on the same thread.
        val pending = pending(scope)
        when {
            pending == null -> prepare(scope, token)
            // A retry reuses the stored token and ignores the newly scanned one.
            pending.token.length <= 4096 -> pending
            // Only older entries can get here, since decode accepts tokens up to 8192 characters
            // while new ones are capped at 4096.
            token.isBlank() || token.length > 4096 -> {
                throw IllegalArgumentException("Scan a current QR to replace the legacy oversized input")
            }
            else -> {
                clear(pending)
                prepare(scope, token)
            }
        }
    }

    fun prepare(scope: StationVerificationScope, token: String): PendingStationVerification = synchronized(lock) {
        require(token.isNotBlank() && token.length <= 4096)
        // Rescanning the same token returns the existing request. A different token for the same
        // scope replaces it, because save drops the entry with the same fingerprint.
        pending(scope)?.takeIf { it.tokenHash == token.sha256() }?.let { return it }
        val scopeFingerprint = scope.fingerprint()
        // The id hashes "<fingerprint>.<sha256(token)>", which is the same formula decode checks,
        // so an unchanged scope and token always give the same id.
        PendingStationVerification(
            scopeFingerprint,
            token,
            "verify-${"$scopeFingerprint.${token.sha256()}".sha256()}",
            scope,
        ).also(::save)
    }

    fun clear(request: PendingStationVerification) = synchronized(lock) {
        val current = decode()
        // Entries are matched by verificationId, and storage is written only when something was
        // actually removed.
        val updated = current.filterNot { it.verificationId == request.verificationId }
        if (updated.size != current.size) persist(updated)
    }

    /**
     * Attaches a recovered proof to the request's recovery entry.
     * The request is removed from the journal only once the attachment succeeds.
     */
    fun persistRecoveredProof(
        request: PendingStationVerification,
        proof: VerifiedStationArrivalProof,
        store: DeliveryRecoveryStore,
    ): Boolean {
        // Entries without a stored scope throw here rather than returning false.
        val scope = requireNotNull(request.scope)
        require(proof.verificationId == request.verificationId)
        // On failure the entry stays in the journal, so recovery can be tried again later.
        if (store.attachProof(scope, proof) == null) return false
        clear(request)
        return true
    }

    private fun save(request: PendingStationVerification) {
        val current = decode().filterNot { it.scopeFingerprint == request.scopeFingerprint }
        // The limit applies after the same-fingerprint entry is removed, so the list never grows
        // past 20. This keeps it within decode's own limit.
        check(current.size < 20) { "Too many unresolved QR requests; reconcile them before scanning again" }
        persist(current + request)
    }

    private fun persist(requests: List<PendingStationVerification>) {
        // With no requests left, null is written instead of an empty array.
        if (requests.isEmpty()) {
            write(null)
            return
        }
        val array = JSONArray()
        requests.forEach { request ->
            array.put(
                JSONObject()
                    .put("scope", request.scopeFingerprint)
                    .put("token", request.token)
                    .put("token_hash", request.tokenHash)
                    .put("verification_id", request.verificationId)
                    .put(
                        "context",
                        request.scope?.let {
                            JSONObject()
                        .put("server_url", it.serverUrl)
                        .put("organization_id", it.organizationId)
                        .put("trip_id", it.tripId)
                        .put("session_id", it.sessionId)
                        .put("device_id", it.deviceId)
                        .put("started_at_epoch_ms", it.startedAtEpochMillis)
                        } ?: JSONObject.NULL,
                ))
        }
        // Writes always use version 2, so a version 1 journal is upgraded the first time anything
        // is saved.
        write(JSONObject().put("v", 2).put("requests", array).toString())
    }

    private fun decode(): List<PendingStationVerification> {
        // An absent value means an empty journal.
        val raw = read() ?: return emptyList()
        val legacy = JSONObject(raw)
        val requests = when (legacy.getInt("v")) {
            // Version 1 stored a single request as the top-level object.
            1 -> listOf(legacy)
            2 -> legacy.getJSONArray("requests").let { array -> List(array.length()) { array.getJSONObject(it) } }
            else -> error("Unsupported QR journal version")
        }
        require(requests.size <= 20)
        return requests.map { item ->
            val context = item.optJSONObject("context")?.run {
                StationVerificationScope(
                    getString("server_url"),
                    getString("organization_id"),
                    getString("trip_id"),
                    getString("session_id"),
                    getString("device_id"),
                    getLong("started_at_epoch_ms"),
                ).also { scope ->
                    require(
                        scope.serverUrl.isNotBlank() && scope.organizationId.isNotBlank() &&
                            scope.tripId.isNotBlank() && scope.sessionId.isNotBlank() &&
                            scope.deviceId.isNotBlank() && scope.startedAtEpochMillis >= 0,
                    )
                }
            }
            PendingStationVerification(
                item.getString("scope"),
                item.getString("token"),
                item.getString("verification_id"),
                context,
            ).also {
                // Tokens up to 8192 characters are still accepted on read, so older oversized
                // entries load and can be replaced through requestForScan.
                require(it.token.isNotBlank() && it.token.length <= 8192 && it.tokenHash == item.getString("token_hash"))
                require(it.verificationId == "verify-${"${it.scopeFingerprint}.${it.tokenHash}".sha256()}")
                // A stored scope must hash to the stored fingerprint, which catches edited context
                // fields.
                require(context == null || context.fingerprint() == it.scopeFingerprint)
            }
        }
    }

    companion object {
        /**
         * Held in the companion, so every journal instance in the process is serialized by the
         * same lock.
         */
        private val lock = Any()

        /**
         * Both journal versions are read from and written to the same storage key.
         */
        fun encrypted(context: Context): StationVerificationJournal {
            val store = SecureSecretStore(context)
            return StationVerificationJournal(
                read = { store.get("pending_station_verification_v1", true) },
                write = { value -> store.put("pending_station_verification_v1", value, true) },
            )
        }
    }
}

/**
 * Produces 64 lowercase hex characters; the mask keeps a negative byte such as -1 as "ff".
 */
internal fun String.sha256(): String = MessageDigest.getInstance("SHA-256")
    .digest(toByteArray(Charsets.UTF_8))
    .joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
