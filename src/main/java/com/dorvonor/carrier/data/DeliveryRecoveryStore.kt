/*
 * Keeps one durable, versioned JSON list of delivery records and tracks each one from its run
 * metadata through station proof, a pending completion, a delivery acknowledgement and queue
 * reconciliation. Every public method takes the shared lock, loads the whole list with decode,
 * finds the record by scope fingerprint, checks its preconditions with require, and writes back
 * through save. Expected order: rememberRun, then attachProof, prepareCompletion, acknowledge or
 * acknowledgeReconciled, then markQueueReconciled. Location sequence numbers are reserved
 * alongside, under a persisted high watermark. Broken stored data or an out-of-order call throws
 * instead of being repaired.
 */
package com.dorvonor.carrier.data

import android.content.Context

import com.dorvonor.carrier.domain.CargoConfig
import com.dorvonor.carrier.domain.DestinationConfig
import com.dorvonor.carrier.domain.ServerConfig
import com.dorvonor.carrier.domain.TrackingRules
import com.dorvonor.carrier.domain.TrackingRunConfig
import com.dorvonor.carrier.domain.TrackingSession
import com.dorvonor.carrier.domain.VerifiedStationArrivalProof

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists delivery recovery state. One lock guards every read-decide-write sequence.
 */
class DeliveryRecoveryStore(
    private val read: () -> String?,
    private val write: (String) -> Unit,
) {
    /**
     * Returns every stored record whose scope matches this server, organization and device, so one
     * connection can list several trips or sessions.
     */
    fun records(
        serverUrl: String,
        organizationId: String,
        deviceId: String,
    ): List<RecoverableDelivery> = synchronized(lock) {
        // The scope's own matchesConnection decides the match, not the fingerprint used by find.
        decode().filter { it.scope.matchesConnection(serverUrl, organizationId, deviceId) }
    }

    /** Whether any stored delivery is still unsettled or not yet queue-reconciled. */
    fun hasUnsettledForInstall(): Boolean = synchronized(lock) {
        // Also checks the stored list while answering: it throws if two records share a
        // fingerprint or a delivery time is zero or negative.
        val deliveries = decode()
        require(deliveries.map { it.scope.fingerprint() }.distinct().size == deliveries.size)
        require(deliveries.all {
            it.deliveredAtEpochMillis == null || it.deliveredAtEpochMillis > 0
        })
        // True while a record is undelivered, or delivered but not yet marked queue-reconciled, so
        // a delivered row still counts until markQueueReconciled runs.
        deliveries.any { it.deliveredAtEpochMillis == null || !it.queueReconciled }
    }

    /**
     * Records are matched by scope fingerprint. Lookups nest inside other locked methods, which
     * works because synchronized locks are reentrant in the JVM.
     */
    fun find(scope: StationVerificationScope): RecoverableDelivery? = synchronized(lock) {
        decode().find { it.scope.fingerprint() == scope.fingerprint() }
    }

    /**
     * Creates or reloads the delivery record for this run. Existing metadata must match exactly.
     */
    fun rememberRun(run: TrackingRunConfig): RecoverableDelivery = synchronized(lock) {
        require(TrackingRules.validateSession(run.session).isEmpty())
        require(TrackingRules.validateDestination(run.destination).isEmpty())
        // The bearer token is cleared before storing and comparing, because decode always rebuilds
        // the server with an empty token; a run that differs only by token therefore matches its
        // stored record.
        val canonicalRun = run.copy(server = ServerConfig(run.server.baseUrl, ""))
        val candidate = RecoverableDelivery(canonicalRun)
        // A record that already exists is returned as stored. Any other difference in session,
        // destination, cargo, URL or device throws instead of overwriting it.
        find(candidate.scope)?.let {
            require(it.run == canonicalRun) { "Stored delivery metadata must not change" }
            it
        } ?: candidate.also(::save)
    }

    fun attachProof(scope: StationVerificationScope, proof: VerifiedStationArrivalProof): RecoverableDelivery? =
        synchronized(lock) {
            // The proof must belong to the same organization, trip and session as the scope, the
            // same rule decode enforces on load.
            require(proof.organizationId == scope.organizationId && proof.tripId == scope.tripId && proof.sessionId == scope.sessionId)
            // With no stored record there is nothing to attach to, so the method returns null and
            // writes nothing.
            val existing = find(scope) ?: return@synchronized null
            // A pending completion names one proof id. Swapping in a different proof would leave
            // the completion pointing at a proof that is no longer stored, which decode would then
            // reject.
            require(existing.completion == null || existing.completion.proofId == proof.proofId) {
                "Reconcile the existing completion before replacing its proof"
            }
            // A new proof clears the flag set by requireFreshProof.
            val updated = existing.copy(proof = proof, needsFreshProof = false)
            save(updated)
            updated
        }

    /** Returns the stored delivery unchanged if a completion already exists. */
    fun prepareCompletion(scope: StationVerificationScope, nowEpochMillis: Long): RecoverableDelivery = synchronized(lock) {
        // The checks run in this order, so even a retry with an existing completion must still be
        // undelivered and still hold its proof.
        val delivery = requireNotNull(find(scope)) { "Saved delivery is missing" }
        require(delivery.deliveredAtEpochMillis == null) { "Delivery was already acknowledged" }
        val proof = requireNotNull(delivery.proof) { "Restore station proof before completing delivery" }
        // Calling it twice keeps the first completion id and request time, so a resent request
        // carries the same id.
        if (delivery.completion != null) return@synchronized delivery
        delivery.copy(
            completion = DurableCompletion(
                id = "completion-${UUID.randomUUID()}",
                proofId = proof.proofId,
                requestedAtEpochMillis = nowEpochMillis,
            ),
        ).also(::save)
    }

    /** Reloads the stored delivery before acknowledging its completion. */
    fun acknowledge(scope: StationVerificationScope, response: TrackingApiResponse): RecoverableDelivery = synchronized(lock) {
        // Needs a prepared completion. The server response must confirm this run, completion id
        // and proof id before its delivery time is stored.
        val delivery = requireNotNull(find(scope))
        val completion = requireNotNull(delivery.completion)
        require(response.confirmsCompletion(delivery.run, completion.id, completion.proofId)) {
            "Completion response does not match the stored delivery"
        }
        delivery.copy(deliveredAtEpochMillis = response.deliveredAtEpochMillis).also(::save)
    }

    fun acknowledgeReconciled(
        scope: StationVerificationScope,
        response: TrackingApiResponse,
    ): RecoverableDelivery = synchronized(lock) {
        val delivery = requireNotNull(find(scope))
        // Unlike acknowledge, the ids come from the server response, so this works when no
        // completion is stored locally, for example after requireFreshProof retired it.
        val completionId = requireNotNull(response.completionId)
        val proofId = requireNotNull(response.arrivalProofId)
        require(response.confirmsCompletion(delivery.run, completionId, proofId))
        // If a completion is stored, the server must name exactly that one.
        if (delivery.completion != null) {
            require(delivery.completion.id == completionId && delivery.completion.proofId == proofId)
        }
        delivery.copy(deliveredAtEpochMillis = response.deliveredAtEpochMillis).also(::save)
    }

    /** Marks a delivered record as queue-reconciled. */
    fun markQueueReconciled(scope: StationVerificationScope) = synchronized(lock) {
        val delivery = requireNotNull(find(scope))
        // Only a delivered record can be reconciled. Once both are set, save treats the row as
        // resolved history.
        require(delivery.deliveredAtEpochMillis != null)
        save(delivery.copy(queueReconciled = true))
    }

    /** Records a received custody receipt's confirmation time on its stored delivery. */
    fun acknowledgeCustody(receipt: MobileReceipt) = synchronized(lock) {
        // Only a RECEIVE receipt that has an execution and a proof id is accepted.
        require(
            receipt.phase == "RECEIVE" && receipt.execution != null && receipt.proofId != null,
        )
        // Parsing the raw receipt again must give back the same receipt, so its fields agree with
        // its own JSON.
        require(MobileCustodyJson.receipt(JSONObject(receipt.raw), receipt.scope) == receipt)
        // The run is rebuilt with an empty token so it can equal the canonical run stored by
        // rememberRun.
        val readableRun = MobileCustodyJson.run(receipt.scope, serverBearerToken = "")
        val delivery = requireNotNull(
            find(
                StationVerificationScope.from(
                    serverUrl = readableRun.server.baseUrl,
                    session = readableRun.session,
                    deviceId = readableRun.deviceId,
                ),
            ),
        )
        require(delivery.run == readableRun)
        // A record with a pending completion is left to the completion path.
        require(delivery.completion == null)
        // Repeating the same receipt is accepted. A different confirmation time for a record that
        // is already delivered throws.
        require(
            delivery.deliveredAtEpochMillis == null ||
                delivery.deliveredAtEpochMillis == receipt.confirmedAt,
        )
        save(delivery.copy(deliveredAtEpochMillis = receipt.confirmedAt, needsFreshProof = false))
    }

    /** Drops the current proof and retires any pending completion of an undelivered record. */
    fun requireFreshProof(scope: StationVerificationScope): Unit? = synchronized(lock) {
        // Delivered records and unknown scopes are left alone and return null. Otherwise the
        // result is Unit after the write.
        val delivery = find(scope)?.takeIf { it.deliveredAtEpochMillis == null } ?: return@synchronized null
        // Proof and completion are cleared together because decode rejects a completion without
        // its proof. The old completion is kept in retiredCompletions so its id stays on record.
        save(
            delivery.copy(
                proof = null,
                completion = null,
                needsFreshProof = true,
                retiredCompletions = delivery.retiredCompletions + listOfNotNull(delivery.completion),
            ),
        )
    }

    /** Raises the stored sequence high watermark to at least [minimum]. */
    fun advanceSequence(scope: StationVerificationScope, minimum: Long): Long = synchronized(lock) {
        // The limit matches the watermark range decode accepts, so a raised watermark can always
        // be read back.
        require(minimum in 0..<MAXIMUM_LOCATION_SEQUENCE)
        val delivery = requireNotNull(find(scope))
        require(delivery.deliveredAtEpochMillis == null)
        // Never lowers it. With a watermark of 7, minimum 3 returns 7 and writes nothing, while
        // minimum 10 stores and returns 10.
        val high = maxOf(delivery.sequenceHighWatermark, minimum)
        if (high != delivery.sequenceHighWatermark) save(delivery.copy(sequenceHighWatermark = high))
        high
    }

    /**
     * Reserves the next location sequence and persists it.
     */
    fun reserveNextSequence(
        scope: StationVerificationScope,
        capturedAtEpochMillis: Long? = null,
    ): Long = synchronized(lock) {
        val delivery = requireNotNull(find(scope))
        // addExact throws on Long overflow, although decode already keeps the watermark below the
        // limit.
        val sequence = Math.addExact(delivery.sequenceHighWatermark, 1L)
        // With a stored watermark of 41 the reserved number is 42. The largest allowed value is
        // one below the location limit, so advanceSequence accepts it.
        require(sequence <= MAXIMUM_PROOF_SEQUENCE)
        if (delivery.deliveredAtEpochMillis == null) {
            // Before delivery the new value is written through advanceSequence, which also checks
            // the record is still undelivered.
            advanceSequence(scope, sequence)
        } else {
            // After delivery, only locations captured up to the delivery time are accepted.
            require(capturedAtEpochMillis != null && capturedAtEpochMillis <= delivery.deliveredAtEpochMillis) {
                "No new locations after delivery"
            }
            // advanceSequence rejects delivered records, so after delivery the watermark is
            // written here directly.
            save(delivery.copy(sequenceHighWatermark = sequence))
            sequence
        }
    }

    private fun save(record: RecoverableDelivery) {
        val all = decode()
        // Reads the latest list inside the caller's lock. Every older copy of the record being
        // saved is removed first, so it ends up stored once, at the end.
        val unresolved = all
            .filter { it.scope.fingerprint() != record.scope.fingerprint() }
            .filterNot { it.deliveredAtEpochMillis != null && it.queueReconciled }
        // Rows that are delivered and reconciled keep only the last five in stored order. Each
        // save moves its record to the end, so these are the most recently saved.
        val resolved = all
            .filter { it.scope.fingerprint() != record.scope.fingerprint() }
            .filter { it.deliveredAtEpochMillis != null && it.queueReconciled }
            .takeLast(RESOLVED_DELIVERY_CAP)
        // The check is strict because the record is added after it. At most 24 other rows plus the
        // saved one makes 25, the most decode accepts.
        val next = unresolved + resolved
        // Settled and queue-reconciled rows are kept only as a short history.
        check(next.size < MAXIMUM_STORED_DELIVERIES) {
            "Reconcile unresolved deliveries before creating another"
        }
        val deliveries = JSONArray()
        (next + record).forEach { delivery ->
            val sessionEnvelope = JSONObject(TrackingApiJson.envelope(delivery.run, emptyList()))
            deliveries.put(
                JSONObject()
                    .put("server_url", delivery.run.server.baseUrl)
                    .put("session", sessionEnvelope.getJSONObject("session"))
                    .put(
                        "proof",
                        delivery.proof?.let {
                            // Proof fields are written in the shape
                            // StationApiJson.parseVerification reads back in decode.
                            JSONObject()
                                .put("proof_id", it.proofId)
                                .put("verification_id", it.verificationId)
                                .put("organization_id", it.organizationId)
                                .put("trip_id", it.tripId)
                                .put("session_id", it.sessionId)
                                .put("station_id", it.stationId)
                                .put("destination", JSONObject().put("label", it.stationLabel))
                                .put("verified_at_epoch_ms", it.verifiedAtEpochMillis)
                        } ?: JSONObject.NULL,
                    )
                    .put(
                        "completion",
                        delivery.completion?.let {
                            JSONObject()
                                .put("id", it.id)
                                .put("proof_id", it.proofId)
                                .put("requested_at_epoch_ms", it.requestedAtEpochMillis)
                        } ?: JSONObject.NULL,
                    )
                    .put("delivered_at_epoch_ms", delivery.deliveredAtEpochMillis ?: JSONObject.NULL)
                    .put("needs_fresh_proof", delivery.needsFreshProof)
                    .put("sequence_high_watermark", delivery.sequenceHighWatermark)
                    .put("queue_reconciled", delivery.queueReconciled)
                    .put(
                        "retired_completions",
                        JSONArray().also { retired ->
                            delivery.retiredCompletions.forEach {
                                retired.put(
                                    JSONObject()
                                        .put("id", it.id)
                                        .put("proof_id", it.proofId)
                                        .put("requested_at_epoch_ms", it.requestedAtEpochMillis),
                                )
                            }
                        },
                    ),
            )
        }
        // The whole list is rewritten each time under version 1, the only version decode accepts.
        write(JSONObject().put("v", 1).put("deliveries", deliveries).toString())
    }

    private fun decode(): List<RecoverableDelivery> {
        // A missing value means no deliveries yet. Unreadable JSON or a wrong version throws.
        val stored = read() ?: return emptyList()
        val root = JSONObject(stored)
        require(root.getInt("v") == 1)
        val deliveries = root.getJSONArray("deliveries")
        require(deliveries.length() <= MAXIMUM_STORED_DELIVERIES)
        return (0 until deliveries.length()).map { index ->
            val item = deliveries.getJSONObject(index)
            val sessionObject = item.getJSONObject("session")
            val destinationObject = sessionObject.getJSONObject("destination")
            val cargoObject = sessionObject.getJSONObject("cargo")
            // The token is always empty here, matching the canonical run that rememberRun stores.
            val run = TrackingRunConfig(
                session = TrackingSession(
                    organizationId = sessionObject.getString("organization_id"),
                    tripId = sessionObject.getString("trip_id"),
                    sessionId = sessionObject.getString("session_id"),
                    startedAtEpochMillis = sessionObject.getLong("started_at_epoch_ms"),
                ),
                destination = DestinationConfig(
                    label = destinationObject.getString("label"),
                    latitude = destinationObject.getDouble("latitude"),
                    longitude = destinationObject.getDouble("longitude"),
                    radiusMeters = destinationObject.getDouble("radius_m"),
                ),
                cargo = CargoConfig(
                    description = cargoObject.getString("description"),
                    quantity = cargoObject.takeUnless { it.isNull("quantity") }?.getDouble("quantity"),
                    unit = cargoObject.takeUnless { it.isNull("unit") }?.getString("unit"),
                ),
                server = ServerConfig(item.getString("server_url"), bearerToken = ""),
                deviceId = sessionObject.getString("device_id"),
            )
            require(TrackingRules.validateSession(run.session).isEmpty() && TrackingRules.validateDestination(run.destination).isEmpty())
            val proofObject = item.optJSONObject("proof")
            // The stored proof is wrapped in a verified response so the same parser used for
            // station answers checks it again.
            val proof = proofObject?.let {
                StationApiJson.parseVerification(
                    JSONObject().put("verified", true).put("proof", it).toString(),
                )
            }
            require(proof == null || (proof.organizationId == run.session.organizationId && proof.tripId == run.session.tripId && proof.sessionId == run.session.sessionId))
            val completionObject = item.optJSONObject("completion")
            val completion = completionObject?.let {
                DurableCompletion(
                    id = it.getString("id"),
                    proofId = it.getString("proof_id"),
                    requestedAtEpochMillis = it.getLong("requested_at_epoch_ms"),
                )
            }
            // A completion must name the proof stored with it. A completion with no proof fails,
            // because the null proof id never equals a string.
            require(completion == null || (completion.id.isNotBlank() && completion.proofId == proof?.proofId && completion.requestedAtEpochMillis > 0))
            val retiredArray = item.optJSONArray("retired_completions") ?: JSONArray()
            // Older rows without the newer fields load with a watermark of 0, both flags false and
            // no retired completions.
            val sequenceHighWatermark = item.optLong("sequence_high_watermark", 0)
            require(sequenceHighWatermark in 0..<MAXIMUM_LOCATION_SEQUENCE)
            val deliveredAtEpochMillis = item.takeUnless { it.isNull("delivered_at_epoch_ms") }
                ?.getLong("delivered_at_epoch_ms")
            val needsFreshProof = item.optBoolean("needs_fresh_proof", false)
            val retiredCompletions = (0 until retiredArray.length()).map { retiredIndex ->
                retiredArray.getJSONObject(retiredIndex).let {
                    DurableCompletion(
                        id = it.getString("id"),
                        proofId = it.getString("proof_id"),
                        requestedAtEpochMillis = it.getLong("requested_at_epoch_ms"),
                    )
                }
            }
            val queueReconciled = item.optBoolean("queue_reconciled", false)
            RecoverableDelivery(
                run, proof, completion, deliveredAtEpochMillis, needsFreshProof,
                sequenceHighWatermark, retiredCompletions, queueReconciled,
            )
        }
    }

    companion object {
        /**
         * The lock lives in the companion object, so every store instance in the process shares
         * it, including separate ones built by encrypted.
         */
        private val lock = Any()

        /**
         * Reads and writes a single key through SecureSecretStore, asking for a readable value on
         * read and a synchronous write.
         */
        fun encrypted(context: Context): DeliveryRecoveryStore {
            val protectedFile = SecureSecretStore(context)
            return DeliveryRecoveryStore(
                read = { protectedFile.get(KEY, requireReadable = true) },
                write = { protectedFile.put(KEY, it, synchronous = true) },
            )
        }

        private const val KEY = "delivery_recovery_v1"
        private const val MAXIMUM_STORED_DELIVERIES = 25
        private const val RESOLVED_DELIVERY_CAP = 5

        // 2^53 - 1, the largest integer exactly representable as a double.
        private const val MAXIMUM_LOCATION_SEQUENCE = 9_007_199_254_740_991L
        private const val MAXIMUM_PROOF_SEQUENCE = 9_007_199_254_740_990L
    }
}
