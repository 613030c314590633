/*
 * Keeps a bounded journal of custody review drafts as one hashed JSON string, stored under two
 * secret keys, ACTIVE and STAGED, through the injected read and write functions. prepare writes
 * STAGED first and then ACTIVE, reading each back and comparing it, so a stop between the two
 * writes leaves the keys unequal. recoverable, drafts, prepare and inspectForInstall read through
 * consistent(), which throws while the keys differ. Only interruptedDraft and
 * recoverInterruptedWrite work with that state, and the latter publishes the staged value. Every
 * public instance method holds one process-wide lock, and each draft is validated before encoding
 * and again after decoding.
 */
package com.dorvonor.carrier.data

import android.content.Context

import com.dorvonor.carrier.domain.CargoConfig
import com.dorvonor.carrier.domain.CustodyScanPurpose
import com.dorvonor.carrier.domain.DestinationConfig
import com.dorvonor.carrier.domain.PackLabelParser

import java.net.URI
import java.security.MessageDigest
import java.util.Collections
import java.util.Locale
import kotlin.math.abs

import org.json.JSONArray
import org.json.JSONObject

/**
 * A null from readSecret for ACTIVE is treated as an empty journal; a null for STAGED means
 * nothing is staged.
 */
class SerializedCustodyDraftJournal(
    private val readSecret: (String) -> String?,
    private val writeSecret: (String, String) -> Unit,
) {
    /** Runs the consistency checks on the stored journal. */
    fun inspectForInstall() {
        // The result is discarded; the call is made for its exceptions, thrown when a write was
        // interrupted or when either stored value fails decoding or validation.
        synchronized(lock) { consistent() }
    }

    /**
     * Matches on identity only (server origin, authority, organization, device), so drafts from
     * other shipments, trips or sessions of the same device are included; throws while an
     * interrupted write is pending.
     */
    fun recoverable(identity: CustodyDraftIdentity): List<CustodyReviewDraft> = synchronized(lock) {
        consistent().second.filter { it.scope.matches(identity) }
    }

    /** Returns the staged draft of an interrupted write when it belongs to the given identity. */
    fun interruptedDraft(identity: CustodyDraftIdentity): CustodyReviewDraft? = synchronized(lock) {
        val active = readSecret(ACTIVE)
        val staged = readSecret(STAGED)
        val committed = active?.let(::decode).orEmpty()
        // With nothing staged there is no interrupted write; decode still throws here if STAGED is
        // corrupt.
        val stagedRecords = staged?.let(::decode) ?: return@synchronized null
        if (staged == active) return@synchronized null
        // The staged value must be the committed list plus exactly one appended draft, e.g. 3
        // committed and 4 staged whose first 3 equal them; anything else throws.
        require(stagedRecords.size == committed.size + 1 && stagedRecords.take(committed.size) == committed) { "보관 원문의 이력이 일치하지 않습니다." }
        // Returns null when the appended draft belongs to another identity, even though a write is
        // pending.
        stagedRecords.last().takeIf { it.scope.matches(identity) }
    }

    fun drafts(scope: CustodyDraftScope): List<CustodyReviewDraft> = synchronized(lock) {
        // A malformed scope throws even when no drafts are stored; the filter then needs full
        // scope equality, including trip, session, destination and cargo.
        validateScope(scope)
        consistent().second.filter { it.scope == scope }
    }

    /** Stages an immutable snapshot of the draft, then publishes it only after read-back verification. */
    fun prepare(draft: CustodyReviewDraft): CustodyReviewDraft = synchronized(lock) {
        // toList() copies the QR list, so later changes to the caller's list cannot alter what is
        // compared and stored; validation runs before any store access.
        val snapshot = draft.copy(qrValues = draft.qrValues.toList()).also(::validate)
        val (active, existing) = consistent()
        // Preparing the same reviewId again returns the stored draft if it is equal in every field
        // and throws if anything differs, so a retry does not add a second copy.
        existing.firstOrNull { it.reviewId == snapshot.reviewId }?.let { previous ->
            require(previous == snapshot) { "원래 검토 ID에 다른 배송이나 QR을 덮어쓸 수 없습니다." }
            return@synchronized previous
        }
        // With 20 drafts stored a new one is refused; nothing is removed to make room.
        check(existing.size < MAX_DRAFTS) { "보관 한도입니다. 미확정 원문을 지우지 말고 관리자에게 문의해 주세요." }
        val next = encode(existing + snapshot)
        // The 2 MiB limit applies to the whole encoded journal, the same limit decode applies on
        // read.
        check(next.toByteArray(Charsets.UTF_8).size <= MAX_BYTES) { "보관 용량을 초과했습니다. 요청을 보내지 않았습니다." }
        // Decoding the new string runs every load-time check, so a value that could not be read
        // back is never written, and the returned draft is the decoded form with an unmodifiable
        // QR list.
        val committed = decode(next)
        // ACTIVE is re-read to confirm it still holds the string consistent() returned before
        // anything is overwritten.
        check(readSecret(ACTIVE) == active) { "보관된 원문이 변경되었습니다. 다시 확인해 주세요." }
        // STAGED must be written before ACTIVE: if the process stops after this line, ACTIVE keeps
        // the old journal, the keys differ, and consistent() blocks until recoverInterruptedWrite
        // publishes the staged value.
        writeAndVerify(STAGED, next)
        writeAndVerify(ACTIVE, next)
        committed.last()
    }

    /** Completes an interrupted add for the expected scope; it never removes confirmed work. */
    fun recoverInterruptedWrite(expectedScope: CustodyDraftScope): List<CustodyReviewDraft> = synchronized(lock) {
        // Only a staged append whose scope equals expectedScope is published; a pending write for
        // another scope throws.
        validateScope(expectedScope)
        val active = readSecret(ACTIVE)
        val staged = readSecret(STAGED)
        val committed = active?.let(::decode).orEmpty()
        // Throws when STAGED is absent, even if ACTIVE holds drafts.
        val stagedRecords = decode(requireNotNull(staged) { "복구할 쓰기 원문이 없습니다." })
        // Staged must equal the committed records or extend them by one; e.g. with 2 committed
        // drafts, 2 or 3 staged drafts are accepted if their first 2 match.
        require(stagedRecords.take(committed.size) == committed && stagedRecords.size in committed.size..committed.size + 1) {
            "보관 원문의 이력이 일치하지 않습니다. 원본을 유지하고 관리자에게 문의해 주세요."
        }
        // Equal strings mean nothing is pending, and the method only returns the scope's drafts.
        if (active != staged) {
            require(stagedRecords.size == committed.size + 1 && stagedRecords.last().scope == expectedScope) {
                "현재 배정과 다른 쓰기 원문은 복구할 수 없습니다."
            }
            // Both keys are re-read right before publishing, so the decision above still matches
            // what is stored.
            check(readSecret(ACTIVE) == active && readSecret(STAGED) == staged) { "보관 원문이 변경되었습니다." }
            // The staged string itself is copied into ACTIVE, making the keys equal again.
            writeAndVerify(ACTIVE, staged)
        }
        // In either branch the staged list is now the journal held in ACTIVE.
        stagedRecords.filter { it.scope == expectedScope }
    }

    /**
     * Returns ACTIVE's raw string together with its decoded drafts; prepare uses the raw string to
     * detect a change before writing.
     */
    private fun consistent(): Pair<String?, List<CustodyReviewDraft>> {
        val active = readSecret(ACTIVE)
        val staged = readSecret(STAGED)
        val records = active?.let(::decode).orEmpty()
        // STAGED is decoded only to validate it, so a corrupt staged value throws before the
        // mismatch check.
        staged?.let(::decode)
        // Any difference, including STAGED absent while ACTIVE is present, counts as an unfinished
        // write; both absent gives an empty list.
        check(staged == active) { "중단된 원문 저장이 있습니다. 요청을 보내기 전에 명시적으로 복구해 주세요." }
        return active to records
    }

    /**
     * Only these four fields are compared; shipment, trip, session, positions, destination and
     * cargo are ignored.
     */
    private fun CustodyDraftScope.matches(identity: CustodyDraftIdentity): Boolean =
        serverOrigin == identity.serverOrigin && authorityId == identity.authorityId &&
            organizationId == identity.organizationId && deviceId == identity.deviceId

    private fun writeAndVerify(key: String, raw: String) {
        writeSecret(key, raw)
        // Reading the same key back catches a store that did not keep the exact string; a mismatch
        // throws IllegalStateException.
        check(readSecret(key) == raw) { "원문 저장을 확인하지 못했습니다. 요청을 보내지 마세요." }
    }

    private fun validate(draft: CustodyReviewDraft) {
        validateScope(draft.scope)
        // Review IDs need at least 8 characters; other identifiers need 1.
        identifier(draft.reviewId, 8)
        draft.preparedAtEpochMillis.requireSafeTime()
        require(draft.qrValues.size in 1..100) { "소형박스는 한 번에 1~100개까지 검토할 수 있습니다." }
        // Rejects the same QR string twice; the next check rejects two different strings that
        // parse to the same handling unit.
        require(draft.qrValues.toSet().size == draft.qrValues.size) { "같은 소형박스 QR이 중복되었습니다." }
        // Each QR value is parsed with the scope's organization ID and the draft purpose; anything
        // the parser throws propagates out of validate.
        val parsed = draft.qrValues.map { value ->
            PackLabelParser.parse(value, draft.scope.organizationId, draft.purpose)
        }
        require(parsed.map { it.handlingUnitId }.toSet().size == parsed.size) {
            "같은 상자의 다른 라벨 버전을 함께 사용할 수 없습니다."
        }
        // PACK_RECEIVE needs a valid arrivalProofId and every other purpose must leave it null,
        // matching the request keys decode accepts.
        if (draft.purpose == CustodyScanPurpose.PACK_RECEIVE) identifier(requireNotNull(draft.arrivalProofId))
        else require(draft.arrivalProofId == null) { "출고 검토에 거점 도착 증빙을 섞을 수 없습니다." }
        // This 256 KiB limit covers one request body, separate from the 2 MiB journal limit.
        require(requestJson(draft).toString().toByteArray(Charsets.UTF_8).size <= 256 * 1024) {
            "검토 원문의 크기를 줄여 주세요."
        }
    }

    private fun validateScope(scope: CustodyDraftScope) {
        val uri = URI(scope.serverOrigin)
        require(
            uri.scheme == "https" && uri.host != null && uri.host == uri.host.lowercase(Locale.ROOT) &&
                uri.rawUserInfo == null && uri.rawQuery == null && uri.rawFragment == null &&
                uri.rawPath.isNullOrEmpty() && uri.port != 443 && uri.port in -1..65535 &&
                uri.toASCIIString() == scope.serverOrigin,
        ) { "기존 HTTPS 서버 origin을 정확히 사용해 주세요." }
        text(scope.authorityId, 128)
        listOf(
            scope.organizationId, scope.deviceId, scope.shipmentId, scope.tripId, scope.sessionId,
            scope.sourcePositionId, scope.destinationPositionId,
        ).forEach { identifier(it) }
        // Source and destination positions must differ, and the shipment ID has a tighter
        // 120-character cap.
        require(scope.shipmentId.length <= 120 && scope.sourcePositionId != scope.destinationPositionId)
        require(!scope.sourcePositionId.startsWith("CUSTODY:") && !scope.destinationPositionId.startsWith("CUSTODY:"))
        // Exactly 32 characters from the URL-safe base64 alphabet.
        require(scope.destinationFingerprint.matches(Regex("[A-Za-z0-9_-]{32}")))
        scope.startedAtEpochMillis.requireSafeTime(); text(scope.sku, 128); text(scope.destination.label, 200)
        // Latitude and longitude must stay within ±90 and ±180, and the radius must be 10 to
        // 5,000.
        require(
            abs(scope.destination.latitude) <= 90 && abs(scope.destination.longitude) <= 180 &&
                scope.destination.radiusMeters in 10.0..5_000.0,
        )
        text(scope.cargo.description, 300)
        val quantity = scope.cargo.quantity
        // Quantity and unit must both be null, or the quantity must be a whole number in 1..1e9
        // with unit PACK or EA: 12.0 with PACK passes, while 2.5, 0, or a quantity without a unit
        // fails.
        require((quantity == null && scope.cargo.unit == null) || (quantity != null && quantity.isFinite() && quantity > 0 && quantity <= 1e9 && quantity.toLong().toDouble() == quantity && scope.cargo.unit in listOf("PACK", "EA"))) { "배정 수량은 양의 정수와 PACK/EA 또는 수량·단위 모두 비어 있어야 합니다." }
    }

    /**
     * Request body embedded in each stored draft; decode reads reviewId and qrValues back from it
     * and checks its organization, authority and shipment against the scope.
     */
    private fun requestJson(draft: CustodyReviewDraft): JSONObject = JSONObject()
        .put("expectedOrganizationId", draft.scope.organizationId)
        .put("expectedAuthorityId", draft.scope.authorityId)
        .put("reviewId", draft.reviewId)
        .put("shipmentId", draft.scope.shipmentId)
        .put("qrValues", JSONArray(draft.qrValues)).also { request ->
            draft.arrivalProofId?.let { request.put("arrivalProofId", it) }
        }

    /**
     * The payload is kept as a string inside the outer object, so the hash covers its exact
     * characters and decode rehashes that same string regardless of key order.
     */
    private fun encode(records: List<CustodyReviewDraft>): String {
        val payload = JSONObject()
            .put("version", VERSION)
            .put("drafts", JSONArray(records.map(::draftJson)))
            .toString()
        return JSONObject().put("payload", payload).put("sha256", payload.sha256()).toString()
    }

    /**
     * uom is always written as EA, and decode rejects any other value; a null quantity or unit is
     * written as JSONObject.NULL so the key stays present, as keysExactly requires on read.
     */
    private fun draftJson(draft: CustodyReviewDraft): JSONObject = JSONObject()
        .put("scope", JSONObject()
            .put("serverOrigin", draft.scope.serverOrigin)
            .put("authorityId", draft.scope.authorityId)
            .put("organizationId", draft.scope.organizationId)
            .put("deviceId", draft.scope.deviceId)
            .put("shipmentId", draft.scope.shipmentId)
            .put("tripId", draft.scope.tripId)
            .put("sessionId", draft.scope.sessionId)
            .put("startedAt", draft.scope.startedAtEpochMillis)
            .put("sourcePositionId", draft.scope.sourcePositionId)
            .put("destinationPositionId", draft.scope.destinationPositionId)
            .put("destinationFingerprint", draft.scope.destinationFingerprint)
            .put("sku", draft.scope.sku).put("uom", "EA")
            .put("destination", JSONObject()
                .put("label", draft.scope.destination.label)
                .put("latitude", draft.scope.destination.latitude)
                .put("longitude", draft.scope.destination.longitude)
                .put("radius", draft.scope.destination.radiusMeters))
            .put("cargo", JSONObject()
                .put("description", draft.scope.cargo.description)
                .put("quantity", draft.scope.cargo.quantity ?: JSONObject.NULL)
                .put("unit", draft.scope.cargo.unit ?: JSONObject.NULL)))
        .put("purpose", draft.purpose.name)
        .put("preparedAt", draft.preparedAtEpochMillis)
        .put("request", requestJson(draft))

    private fun decode(raw: String): List<CustodyReviewDraft> {
        // Size is checked before parsing, with the same 2 MiB limit as prepare.
        check(raw.toByteArray(Charsets.UTF_8).size <= MAX_BYTES) { "보관 원문의 크기가 올바르지 않습니다." }
        val root = JSONObject(raw).keysExactly("payload", "sha256")
        val payload = root.getString("payload")
        // A hash mismatch fails through check, so it surfaces as IllegalStateException, unlike the
        // require failures below.
        check(payload.sha256() == root.getString("sha256")) { "보관 원문이 손상되었습니다. 원본을 유지해 주세요." }
        val wrapper = JSONObject(payload).keysExactly("version", "drafts")
        require(wrapper.strictLong("version") == VERSION.toLong()) { "지원하지 않는 보관 버전입니다." }
        val array = wrapper.getJSONArray("drafts")
        // An empty drafts array is rejected; an empty journal is stored as no ACTIVE value at all.
        require(array.length() in 1..MAX_DRAFTS)
        val decoded = (0 until array.length()).map { index ->
            val item = array.getJSONObject(index).keysExactly("scope", "purpose", "preparedAt", "request")
            val scopeObject = item.getJSONObject("scope").keysExactly(
                "serverOrigin", "authorityId", "organizationId", "deviceId", "shipmentId",
                "tripId", "sessionId", "startedAt", "sourcePositionId", "destinationPositionId",
                "destinationFingerprint", "sku", "uom", "destination", "cargo",
            )
            require(scopeObject.getString("uom") == "EA")
            val destinationObject = scopeObject.getJSONObject("destination")
                .keysExactly("label", "latitude", "longitude", "radius")
            val cargoObject = scopeObject.getJSONObject("cargo")
                .keysExactly("description", "quantity", "unit")
            val scope = CustodyDraftScope(
                scopeObject.getString("serverOrigin"),
                scopeObject.getString("authorityId"),
                scopeObject.getString("organizationId"),
                scopeObject.getString("deviceId"),
                scopeObject.getString("shipmentId"),
                scopeObject.getString("tripId"),
                scopeObject.getString("sessionId"),
                scopeObject.strictLong("startedAt"),
                scopeObject.getString("sourcePositionId"),
                scopeObject.getString("destinationPositionId"),
                scopeObject.getString("destinationFingerprint"),
                scopeObject.getString("sku"),
                DestinationConfig(
                    destinationObject.getString("label"),
                    destinationObject.strictDouble("latitude"),
                    destinationObject.strictDouble("longitude"),
                    destinationObject.strictDouble("radius"),
                ),
                CargoConfig(
                    cargoObject.getString("description"),
                    if (cargoObject.isNull("quantity")) null else cargoObject.strictDouble("quantity"),
                    if (cargoObject.isNull("unit")) null else cargoObject.getString("unit"),
                ),
            )
            // valueOf throws on an unknown purpose name.
            val purpose = CustodyScanPurpose.valueOf(item.getString("purpose"))
            val requestObject = item.getJSONObject("request")
            // The allowed request keys depend on the purpose: arrivalProofId must appear for
            // PACK_RECEIVE and must not appear for any other purpose.
            requestObject.keysExactly(
                *buildList {
                    addAll(listOf(
                        "expectedOrganizationId", "expectedAuthorityId", "reviewId",
                        "shipmentId", "qrValues",
                    ))
                    if (purpose == CustodyScanPurpose.PACK_RECEIVE) add("arrivalProofId")
                }.toTypedArray(),
            )
            // Fields stored in both scope and request must agree.
            require(requestObject.getString("expectedOrganizationId") == scope.organizationId &&
                requestObject.getString("expectedAuthorityId") == scope.authorityId &&
                requestObject.getString("shipmentId") == scope.shipmentId)
            val qrArray = requestObject.getJSONArray("qrValues")
            // Each decoded draft is re-validated with the same rules as prepare, and its QR list
            // is unmodifiable.
            CustodyReviewDraft(
                scope,
                purpose,
                requestObject.getString("reviewId"),
                Collections.unmodifiableList((0 until qrArray.length()).map(qrArray::getString)),
                if (purpose == CustodyScanPurpose.PACK_RECEIVE) requestObject.getString("arrivalProofId") else null,
                item.strictLong("preparedAt"),
            ).also(::validate)
        }
        // Review IDs must be unique across the journal, which prepare relies on when it looks
        // drafts up by reviewId.
        require(decoded.map { it.reviewId }.toSet().size == decoded.size)
        return decoded
    }

    /**
     * The key sets must match exactly, so a missing or extra field fails.
     */
    private fun JSONObject.keysExactly(vararg expected: String): JSONObject =
        this.also { require(keys().asSequence().toSet() == expected.toSet()) { "보관 원문의 필드가 올바르지 않습니다." } }

    /**
     * Rejects non-numeric values, such as the string "1.5", as well as NaN and infinities.
     */
    private fun JSONObject.strictDouble(key: String): Double {
        val value = get(key)
        require(value is Number) { "숫자 필드가 올바르지 않습니다." }
        return value.toDouble().also { require(it.isFinite()) }
    }

    /**
     * Accepts whole numbers from 0 to 2^53 − 1, the range a double holds exactly: 1000.0 gives
     * 1000, while 1.5 or -1 fails.
     */
    private fun JSONObject.strictLong(key: String): Long {
        val value = strictDouble(key)
        require(value >= 0 && value <= (MAX_SAFE_JSON_INTEGER - 1L).toDouble() && value.toLong().toDouble() == value)
        return value.toLong()
    }

    private fun identifier(value: String, minimum: Int = 1) = require(
        value.length in minimum..128 && value.matches(Regex("[A-Za-z0-9][A-Za-z0-9._:-]*")),
    )

    /**
     * Timestamps must be at least 1, so 0 passes strictLong but fails here.
     */
    private fun Long.requireSafeTime() {
        require(this in 1L..MAX_SAFE_JSON_INTEGER - 1L)
    }

    /**
     * Text must be non-empty, within the limit, free of leading or trailing whitespace and U+FEFF,
     * and free of control characters (below 32 and 127–159) and unpaired surrogates.
     */
    private fun text(value: String, maximum: Int) = require(
        value.isNotEmpty() && value.length <= maximum && value.trim { it.isWhitespace() || it == '\uFEFF' } == value &&
            value.codePoints().allMatch { it > 31 && (it !in 127..159) && it !in 0xD800..0xDFFF },
    )

    /**
     * Lowercase hex of the UTF-8 digest, 64 characters long.
     */
    private fun String.sha256(): String =
        MessageDigest.getInstance("SHA-256").digest(toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { byte -> "%02x".format(byte) }

    companion object {
        const val ACTIVE = "serialized_custody_drafts_v1_active"
        const val STAGED = "serialized_custody_drafts_v1_staged"
        private const val VERSION = 1
        private const val MAX_BYTES = 2 * 1024 * 1024
        private const val MAX_DRAFTS = 20
        private const val MAX_SAFE_JSON_INTEGER = 9_007_199_254_740_992L
        /**
         * Kept in the companion, so every instance in the process shares this one lock.
         */
        private val lock = Any()

        /**
         * Connects both functions to one SecureSecretStore, passing true as the flag for reads and
         * writes.
         */
        fun encrypted(context: Context): SerializedCustodyDraftJournal {
            val store = SecureSecretStore(context)
            return SerializedCustodyDraftJournal(
                { key -> store.get(key, true) },
            ) { key, value -> store.put(key, value, true) }
        }
    }
}
