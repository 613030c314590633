/*
 * Keeps the mobile custody state as replayed text events. Each operation on accounts, profiles,
 * shipments and attempts runs under one process-wide lock: it checks its input, appends an event
 * or replaces a cache entry, then rebuilds the whole state from storage and returns what the
 * replay yields rather than the object it built. decodeState is both the reader and the rule book:
 * it replays journal events, then cache entries, and throws on any event that is out of order,
 * duplicated or at odds with its request. An attempt moves through prepareReview, saveReview,
 * prepareConfirmation, then saveReceipt or saveReconciliation. Each save accepts a repeat only
 * when it is equivalent to what is stored.
 */
package com.dorvonor.carrier.data

import android.content.Context
import com.dorvonor.carrier.domain.CargoConfig
import com.dorvonor.carrier.domain.DestinationConfig
import com.dorvonor.carrier.domain.TrackingRunConfig
import java.security.SecureRandom
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * Load/receive work of the mobile custody panel: accounts and every review, confirmation request,
 * receipt and rejection are appended to the custody journal; profiles and shipments are a
 * replaceable lookup cache. MobileCustodyRecordStore keeps both.
 *
 * Journal events are {"kind", "value"}: ACCOUNT, REVIEW_REQUEST, REVIEW, CONFIRM_REQUEST, RECEIPT
 * and REJECTION (all but ACCOUNT carry value.reviewId). Cache entries are PROFILE and SHIPMENT.
 */
class MobileCustodyJournal(
    private val read: (String) -> String?,
    private val write: (String, String) -> Unit,
    private val beforeRecovery: () -> Unit = {},
) {
    // The store gets decodeState as its validator, so the same replay rules that build the state
    // also judge what the store holds, and decode for the v1 record.
    private val store = MobileCustodyRecordStore(
        read = ::readOnce,
        write = ::writeFresh,
        decodeLegacy = ::decode,
        validate = { decodeState(it) },
    )

    // Replays everything on each call; nothing is kept in memory between calls.
    fun state(): MobileJournalState = synchronized(lock) { load() }

    fun registerAccount(identity: CustodyDraftIdentity, displayName: String, deviceId: String): MobileAccount = synchronized(lock) {
        // The fresh id the caller makes for each registration is the access request id; the
        // account's phone is the identity's device.
        val account = MobileAccount(identity, newToken(), deviceId, displayName)
        // Checked before the append, so a display name that fails MobileCustodyJson.text with
        // limit 200, or a malformed device id, throws with nothing written.
        text(displayName, 200); identifier(deviceId)
        store.append(listOf(event("ACCOUNT", identityValue(identity).put("token", account.token)
            .put("requestId", account.requestId).put("displayName", account.displayName))))
        // Read back from the replay, which requires unique tokens, so this finds the account just
        // appended.
        load().accounts.last { it.token == account.token }
    }

    fun saveProfile(account: MobileAccount, value: JSONObject): MobileActorProfile = synchronized(lock) {
        val identity = account.identity
        // Parsing the profile first makes a response for another request id fail before the cache
        // is touched.
        val profile = profile(identity, account.requestId, value.toString())
        // Taken under the same lock as the write, so the filter below works on the current cache.
        val current = store.snapshot()
        // The account must match a stored token, identity and request id; replay would otherwise
        // reject a PROFILE with no matching account.
        require(load().accounts.any { it.token == account.token && it.identity == identity && it.requestId == account.requestId }) {
            "보관된 업무계정이 아닙니다."
        }
        val entry = event("PROFILE", identityValue(identity).put("requestId", account.requestId).put("raw", profile.raw))
        // Drops any earlier profile for the same identity and request id, so the cache keeps at
        // most one per pair.
        store.replaceCache(current.cache.filterNot { sameProfile(it, identity, account.requestId) } + entry)
        // Returned as replay attaches it to the account.
        requireNotNull(load().accounts.last { it.token == account.token }.profile)
    }

    fun saveShipment(shipment: MobileShipment): MobileShipment = synchronized(lock) {
        val scope = shipment.scope
        val identity = CustodyDraftIdentity(scope.serverOrigin, scope.authorityId, scope.organizationId, scope.deviceId)
        // The shipment is parsed again from its raw text, so only a server-verified shipment is kept.
        require(shipment(identity, shipment.raw) == shipment) { "서버에서 확인한 배송이 아닙니다." }
        val current = store.snapshot()
        val entry = event("SHIPMENT", identityValue(identity).put("raw", shipment.raw))
        // Replacing rather than appending is required, because replay rejects two SHIPMENT entries
        // for the same identity and shipment id.
        store.replaceCache(current.cache.filterNot { sameShipment(it, identity, scope.shipmentId) } + entry)
        // single also asserts that exactly one cached shipment carries this scope.
        load().shipments.single { it.scope == scope }
    }

    fun prepareReview(
        scope: CustodyDraftScope,
        phase: String,
        principalId: String,
        actionGrantId: String,
        reviewId: String,
        scans: List<String>,
        arrivalProofId: String?,
    ): MobileAttempt = synchronized(lock) {
        // Any other phase is refused. With LOAD a null proof passes and a proof id throws; with
        // RECEIVE it is the other way round.
        require(phase in setOf("LOAD", "RECEIVE"))
        // Only RECEIVE carries an arrival proof.
        require((arrivalProofId == null) == (phase == "LOAD")) { "도착 확인 증빙이 필요한 단계가 아닙니다." }
        // This exact request text is stored and later handed to MobileCustodyJson.review, so the
        // review is checked against these fields.
        val request = JSONObject()
            .put("expectedOrganizationId", scope.organizationId)
            .put("expectedAuthorityId", scope.authorityId)
            .put("reviewId", reviewId)
            .put("shipmentId", scope.shipmentId)
            .put("qrValues", JSONArray(scans))
            .put("grantId", actionGrantId)
        // For LOAD the key is absent altogether.
        arrivalProofId?.let { request.put("arrivalProofId", it) }
        // The scanned values are checked by MobileCustodyJson.strings with limits 100 and 4096
        // before anything is written.
        MobileCustodyJson.strings(request.getJSONArray("qrValues"), 100, 4096)
        // Review ids are single use across all attempts; replay enforces the same rule.
        require(load().attempts.none { it.reviewId == reviewId }) { "이미 사용한 검토 ID입니다." }
        store.append(listOf(event("REVIEW_REQUEST", JSONObject().put("reviewId", reviewId).put("scope", scopeValue(scope))
            .put("phase", phase).put("principalId", principalId).put("request", request.toString()))))
        attempt(reviewId)
    }

    fun saveReview(attempt: MobileAttempt, value: JSONObject): MobileAttempt = synchronized(lock) {
        // Fails unless the caller's attempt matches the journal's copy.
        val stored = stored(attempt)
        // A stored review is kept; a repeat of the same answer returns the stored attempt and
        // appends nothing.
        if (stored.review != null) {
            // A repeated review must be the one already kept.
            require(MobileCustodyJson.equivalent(JSONObject(stored.review.raw), value)) { "보관된 검토와 다른 응답입니다." }
            return stored
        }
        // Replay has the same requirement for REVIEW events.
        require(stored.confirmation == null)
        // The response is checked against the stored scope, request, phase and principal before it
        // is appended.
        val review = MobileCustodyJson.review(value, stored.scope, JSONObject(stored.request), stored.phase, stored.principalId)
        store.append(listOf(event("REVIEW", JSONObject().put("reviewId", stored.reviewId).put("raw", review.raw))))
        attempt(stored.reviewId)
    }

    fun prepareConfirmation(attempt: MobileAttempt, commandId: String): MobileAttempt = synchronized(lock) {
        val stored = stored(attempt)
        // A confirmation once kept is the one that is sent again; it is never replaced.
        stored.confirmation?.let { return stored }
        // A confirmation can only follow a stored review.
        val review = requireNotNull(stored.review) { "검토 결과를 먼저 확인해 주세요." }
        identifier(commandId)
        // Binds the command to the stored review through its id and hash, which replay checks
        // again for CONFIRM_REQUEST events.
        val confirmation = JSONObject()
            .put("expectedOrganizationId", stored.scope.organizationId)
            .put("expectedAuthorityId", stored.scope.authorityId)
            .put("shipmentId", stored.scope.shipmentId)
            .put("reviewId", review.reviewId)
            .put("reviewHash", review.reviewHash)
            .put("grantId", review.grantId)
            .put("commandId", commandId)
        store.append(listOf(event("CONFIRM_REQUEST", JSONObject().put("reviewId", stored.reviewId)
            .put("confirmation", confirmation.toString()))))
        attempt(stored.reviewId)
    }

    fun saveReceipt(attempt: MobileAttempt, value: JSONObject): MobileAttempt = synchronized(lock) {
        val stored = stored(attempt)
        // A repeat must be equivalent to the stored receipt and appends nothing.
        stored.receipt?.let {
            require(MobileCustodyJson.equivalent(JSONObject(it.raw), value)) { "보관된 영수증과 다른 응답입니다." }
            return stored
        }
        // Only an attempt that MobileAttempt reports as pending takes a new receipt.
        require(stored.pending) { "원래 미결 확정 요청이 없습니다." }
        // The receipt is matched against both the stored review and the stored confirmation text.
        val receipt = MobileCustodyJson.exactReceipt(value, requireNotNull(stored.review), JSONObject(requireNotNull(stored.confirmation)))
        store.append(listOf(event("RECEIPT", JSONObject().put("reviewId", stored.reviewId).put("raw", receipt.raw))))
        attempt(stored.reviewId)
    }

    /** A reconciliation answers with the original receipt, or with a closure saying it was not confirmed. */
    fun saveReconciliation(attempt: MobileAttempt, value: JSONObject): MobileAttempt = synchronized(lock) {
        // A body with a phase key is treated as a receipt and goes through saveReceipt's own
        // checks.
        if (value.has("phase")) return saveReceipt(attempt, value)
        val stored = stored(attempt)
        // A repeated closure must be equivalent to the stored one and appends nothing.
        stored.rejection?.let {
            require(MobileCustodyJson.equivalent(JSONObject(it), value)) { "보관된 확정 결과와 다른 응답입니다." }
            return stored
        }
        require(stored.pending) { "원래 미결 확정 요청이 없습니다." }
        // Throws unless the closure names the same organization, authority, review and command.
        rejection(stored, value)
        // The closure is kept as its JSON text.
        store.append(listOf(event("REJECTION", JSONObject().put("reviewId", stored.reviewId).put("raw", value.toString()))))
        attempt(stored.reviewId)
    }

    fun finalizedAttempt(attempt: MobileAttempt): MobileAttempt = synchronized(lock) {
        // Returns the stored attempt only once a receipt or a rejection is present.
        stored(attempt).also { require(it.receipt != null || it.rejection != null) { "확정 결과가 아직 없습니다." } }
    }

    // Returns null when no RECEIVE receipt matches the run.
    fun receiptFor(run: TrackingRunConfig): MobileReceipt? = synchronized(lock) {
        val state = load()
        // The journal's own RECEIVE receipt is preferred over one seen on a cached shipment.
        (state.attempts.mapNotNull { it.receipt } + state.shipments.mapNotNull { it.receiveReceipt })
            .firstOrNull { it.phase == "RECEIVE" && matches(it.scope, run) }
    }

    fun recoverInterruptedWrite() = synchronized(lock) {
        // The injected hook runs before the store's own recovery, both under the lock.
        beforeRecovery()
        store.recover()
    }

    /** Record store read: one read of the key, passed through unchanged. */
    fun readOnce(key: String): String? = read(key)

    /** Record store write: the store reads every write back itself. */
    fun writeFresh(key: String, value: String) = write(key, value)

    /** Decodes the v1 record, {"version": 1, "events": [...]}, into its events. */
    fun decode(raw: String): List<String> {
        // Only an object with exactly the keys version and events, and version 1, is accepted; any
        // extra key throws.
        val value = JSONObject(raw)
        require(value.keys().asSequence().toSet() == setOf("version", "events") && value.getInt("version") == 1) {
            "지원하지 않는 이전 보관 형식입니다."
        }
        val events = value.getJSONArray("events")
        // The list is replayed through decodeState, so a v1 record that breaks the replay rules
        // throws here.
        return List(events.length(), events::getString).also(::decodeState)
    }

    // Journal events are replayed before cache entries; the order matters because a PROFILE needs
    // its ACCOUNT to be seen first.
    private fun load(): MobileJournalState = store.snapshot().let { decodeState(it.events + it.cache) }

    // single fails if the review id is missing or appears more than once.
    private fun attempt(reviewId: String) = load().attempts.single { it.reviewId == reviewId }

    private fun stored(attempt: MobileAttempt): MobileAttempt {
        // A missing review id throws, and singleOrNull turns duplicates into the same failure.
        val stored = requireNotNull(load().attempts.singleOrNull { it.reviewId == attempt.reviewId }) { "보관된 요청이 아닙니다." }
        // The caller's attempt must agree with the stored one on scope, phase, principal and
        // request text, so a different attempt cannot reuse a stored review id.
        require(stored.scope == attempt.scope && stored.phase == attempt.phase && stored.principalId == attempt.principalId &&
            stored.request == attempt.request) { "원래 요청과 다른 기록입니다." }
        return stored
    }

    private fun decodeState(events: List<String>): MobileJournalState {
        val accounts = mutableListOf<MobileAccount>()
        // Linked maps keep insertion order, so the returned lists follow first appearance.
        val profiles = linkedMapOf<Pair<CustodyDraftIdentity, String>, MobileActorProfile>()
        val shipments = linkedMapOf<Pair<CustodyDraftIdentity, String>, MobileShipment>()
        val attempts = linkedMapOf<String, MobileAttempt>()
        events.forEach { raw ->
            val event = JSONObject(raw)
            // Each event must have exactly kind and value; any other key fails the whole replay.
            require(event.keys().asSequence().toSet() == setOf("kind", "value")) { ORIGINAL }
            val value = event.getJSONObject("value")
            when (val kind = event.getString("kind")) {
                "ACCOUNT" -> {
                    val account = MobileAccount(identity(value), value.getString("token"), value.getString("requestId"), value.getString("displayName"))
                    // Tokens must have the 43-character form and be unique.
                    require(account.token.matches(TOKEN) && accounts.none { it.token == account.token }) { ORIGINAL }
                    accounts += account
                }
                "PROFILE" -> {
                    val identity = identity(value)
                    val requestId = value.getString("requestId")
                    // A profile is kept only for a known account; a later profile for the same
                    // pair overwrites the earlier one.
                    require(accounts.any { it.identity == identity && it.requestId == requestId }) { ORIGINAL }
                    profiles[identity to requestId] = profile(identity, requestId, value.getString("raw"))
                }
                "SHIPMENT" -> {
                    val identity = identity(value)
                    val shipment = shipment(identity, value.getString("raw"))
                    // put returns the previous entry, so a second shipment for the same identity
                    // and shipment id fails.
                    require(shipments.put(identity to shipment.scope.shipmentId, shipment) == null) { ORIGINAL }
                }
                "REVIEW_REQUEST" -> {
                    val reviewId = value.getString("reviewId")
                    val attempt = MobileAttempt(scope(value.getJSONObject("scope")), value.getString("phase"),
                        value.getString("principalId"), value.getString("request"))
                    // The attempt's own reviewId must equal the event's, and each review id may
                    // start only one attempt.
                    require(attempt.phase in setOf("LOAD", "RECEIVE") && attempt.reviewId == reviewId && reviewId !in attempts) { ORIGINAL }
                    attempts[reviewId] = attempt
                }
                else -> {
                    val reviewId = value.getString("reviewId")
                    // Any other kind must name an attempt opened by an earlier REVIEW_REQUEST, so
                    // the order of the journal is binding.
                    val attempt = requireNotNull(attempts[reviewId]) { ORIGINAL }
                    attempts[reviewId] = when (kind) {
                        "REVIEW" -> {
                            // After the request, steps are accepted only in order: REVIEW, then
                            // CONFIRM_REQUEST, then RECEIPT or REJECTION while pending.
                            require(attempt.review == null && attempt.confirmation == null) { ORIGINAL }
                            attempt.copy(review = MobileCustodyJson.review(JSONObject(value.getString("raw")), attempt.scope,
                                JSONObject(attempt.request), attempt.phase, attempt.principalId))
                        }
                        "CONFIRM_REQUEST" -> {
                            val review = requireNotNull(attempt.review) { ORIGINAL }
                            require(attempt.confirmation == null) { ORIGINAL }
                            val confirmation = JSONObject(value.getString("confirmation"))
                            require(confirmation.getString("reviewId") == review.reviewId &&
                                confirmation.getString("reviewHash") == review.reviewHash) { ORIGINAL }
                            // The command id is checked with the same identifier rule used when it
                            // was created.
                            identifier(confirmation.getString("commandId"))
                            attempt.copy(confirmation = value.getString("confirmation"))
                        }
                        "RECEIPT" -> {
                            require(attempt.pending) { ORIGINAL }
                            attempt.copy(receipt = MobileCustodyJson.exactReceipt(JSONObject(value.getString("raw")),
                                requireNotNull(attempt.review), JSONObject(requireNotNull(attempt.confirmation))))
                        }
                        "REJECTION" -> {
                            require(attempt.pending) { ORIGINAL }
                            rejection(attempt, JSONObject(value.getString("raw")))
                            attempt.copy(rejection = value.getString("raw"))
                        }
                        else -> error("지원하지 않는 출고·인수 보관 기록입니다.")
                    }
                }
            }
        }
        // Profiles are attached to accounts only at the end, matched on identity and request id.
        return MobileJournalState(
            accounts.map { it.copy(profile = profiles[it.identity to it.requestId]) },
            shipments.values.toList(),
            attempts.values.toList(),
        )
    }

    /** The closure the server gives for a confirmation it never applied. */
    private fun rejection(attempt: MobileAttempt, value: JSONObject) {
        // A rejection needs a stored confirmation to compare against.
        val confirmation = JSONObject(requireNotNull(attempt.confirmation))
        // schemaVersion must be exactly 1 and status NOT_CONFIRMED, and each id must equal the
        // stored attempt's or its confirmation's.
        require(
            MobileCustodyJson.number(value, "schemaVersion", 1, 1) == 1L &&
                MobileCustodyJson.text(value, "status") == "NOT_CONFIRMED" &&
                MobileCustodyJson.text(value, "organizationId") == attempt.scope.organizationId &&
                MobileCustodyJson.text(value, "authorityId") == attempt.scope.authorityId &&
                MobileCustodyJson.text(value, "reviewId") == attempt.reviewId &&
                MobileCustodyJson.text(value, "commandId") == confirmation.getString("commandId"),
        ) { "원래 확정 요청과 다른 결과입니다. 원문을 보존해 주세요." }
        MobileCustodyJson.number(value, "closedAtEpochMs")
    }

    // The expected request id must match the parsed profile's, so a response for another
    // registration throws.
    private fun profile(identity: CustodyDraftIdentity, requestId: String, raw: String): MobileActorProfile =
        MobileCustodyJson.actor(JSONObject(raw), MobileAuthority(identity.organizationId, identity.authorityId, 1), identity.deviceId)
            .also { require(it.requestId == requestId) { "다른 업무계정 요청의 응답입니다." } }

    // The shipment is parsed against the identity's origin, organization, authority and device.
    private fun shipment(identity: CustodyDraftIdentity, raw: String): MobileShipment =
        MobileCustodyJson.shipment(JSONObject(raw), identity.serverOrigin,
            MobileAuthority(identity.organizationId, identity.authorityId, 1), identity.deviceId)

    // Matches a cache entry by kind, identity and request id.
    private fun sameProfile(raw: String, identity: CustodyDraftIdentity, requestId: String) = JSONObject(raw).let {
        it.getString("kind") == "PROFILE" && identity(it.getJSONObject("value")) == identity &&
            it.getJSONObject("value").getString("requestId") == requestId
    }

    // Parses the entry's shipment again to read its shipment id.
    private fun sameShipment(raw: String, identity: CustodyDraftIdentity, shipmentId: String) = JSONObject(raw).let {
        it.getString("kind") == "SHIPMENT" && identity(it.getJSONObject("value")) == identity &&
            shipment(identity, it.getJSONObject("value").getString("raw")).scope.shipmentId == shipmentId
    }

    // Events are stored as JSON text with exactly the two keys that replay expects.
    private fun event(kind: String, value: JSONObject) = JSONObject().put("kind", kind).put("value", value).toString()

    private fun identityValue(identity: CustodyDraftIdentity) = JSONObject()
        .put("serverOrigin", identity.serverOrigin)
        .put("authorityId", identity.authorityId)
        .put("organizationId", identity.organizationId)
        .put("deviceId", identity.deviceId)

    // The inverse of identityValue, over the same four keys.
    private fun identity(value: JSONObject) = CustodyDraftIdentity(
        value.getString("serverOrigin"), value.getString("authorityId"),
        value.getString("organizationId"), value.getString("deviceId"),
    )

    // Must mirror scope below key for key; a null cargo quantity or unit is stored as JSON null so
    // that it reads back as null.
    private fun scopeValue(scope: CustodyDraftScope) = JSONObject()
        .put("serverOrigin", scope.serverOrigin)
        .put("authorityId", scope.authorityId)
        .put("organizationId", scope.organizationId)
        .put("deviceId", scope.deviceId)
        .put("shipmentId", scope.shipmentId)
        .put("tripId", scope.tripId)
        .put("sessionId", scope.sessionId)
        .put("startedAt", scope.startedAtEpochMillis)
        .put("sourcePositionId", scope.sourcePositionId)
        .put("destinationPositionId", scope.destinationPositionId)
        .put("destinationFingerprint", scope.destinationFingerprint)
        .put("sku", scope.sku)
        .put("destination", JSONObject()
            .put("label", scope.destination.label)
            .put("latitude", scope.destination.latitude)
            .put("longitude", scope.destination.longitude)
            .put("radius", scope.destination.radiusMeters))
        .put("cargo", JSONObject()
            .put("description", scope.cargo.description)
            .put("quantity", scope.cargo.quantity ?: JSONObject.NULL)
            .put("unit", scope.cargo.unit ?: JSONObject.NULL))

    // The destination radius is stored under radius and read back into radiusMeters.
    private fun scope(value: JSONObject): CustodyDraftScope {
        val destination = value.getJSONObject("destination")
        val cargo = value.getJSONObject("cargo")
        return CustodyDraftScope(
            value.getString("serverOrigin"), value.getString("authorityId"), value.getString("organizationId"),
            value.getString("deviceId"), value.getString("shipmentId"), value.getString("tripId"),
            value.getString("sessionId"), value.getLong("startedAt"), value.getString("sourcePositionId"),
            value.getString("destinationPositionId"), value.getString("destinationFingerprint"), value.getString("sku"),
            DestinationConfig(destination.getString("label"), destination.getDouble("latitude"),
                destination.getDouble("longitude"), destination.getDouble("radius")),
            CargoConfig(cargo.getString("description"), if (cargo.isNull("quantity")) null else cargo.getDouble("quantity"),
                if (cargo.isNull("unit")) null else cargo.getString("unit")),
        )
    }

    // Reuses MobileCustodyJson.text by wrapping the string in a one-key object.
    private fun text(value: String, max: Int) = MobileCustodyJson.text(JSONObject().put("v", value), "v", max)

    private fun identifier(value: String) =
        require(value.length in 1..128 && value.matches(Regex("[A-Za-z0-9][A-Za-z0-9._:-]*"))) { "식별자 형식이 다릅니다." }

    companion object {
        /** Actor tokens are 32 random bytes in unpadded base64url: 43 characters. */
        internal val TOKEN = Regex("[A-Za-z0-9_-]{43}")
        private const val ORIGINAL = "출고·인수 보관 기록이 원래 요청과 다릅니다. 원본을 보존해 주세요."
        // Shared by every instance in the process, including the read-only install inspections.
        private val lock = Any()

        private fun newToken(): String =
            Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(SecureRandom()::nextBytes))

        fun encrypted(context: Context): MobileCustodyJournal {
            val store = EncryptedCustodyRecordStore(context)
            // The store's own file recovery runs first whenever the journal recovers.
            return MobileCustodyJournal(store::read, store::write, store::recoverInterruptedFiles)
        }

        /** A scope matches a run when the run is exactly the one the scope starts. */
        fun matches(scope: CustodyDraftScope, run: TrackingRunConfig): Boolean =
            MobileCustodyJson.run(scope, run.server.bearerToken) ==
                run.copy(server = run.server.copy(baseUrl = run.server.baseUrl.trimEnd('/')))

        /** True while a confirmation awaits its result or a loaded shipment is still under way. */
        fun inspectForInstall(context: Context): Boolean = inspectStateForInstall(context).let { state ->
            state.attempts.any { it.pending } ||
                state.shipments.any { it.status == "IN_CUSTODY" || it.tracking.status == "ACTIVE" }
        }

        /** Reads through the install reads without writing and fails if the files changed meanwhile. */
        fun inspectStateForInstall(context: Context): MobileJournalState {
            val store = EncryptedCustodyRecordStore(context)
            // Taken before the read and compared afterwards, so a change to the files during the
            // read fails the check.
            val files = store.inspectFilesForInstall()
            // The write function always throws, so any write attempted during state() fails
            // instead of changing the files.
            val result = MobileCustodyJournal(
                store::readForInstall,
                { _, _ -> error("설치 검사는 기록을 변경하지 않습니다.") },
            ).state()
            check(store.inspectFilesForInstall() == files) { ORIGINAL }
            return result
        }
    }
}
