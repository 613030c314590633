/*
 * Checks custody responses from the control service against the identity and shipment they should
 * belong to, and turns them into mobile models. The authority call sets the organization and
 * authority ids. Every later parse checks them again through sameAuthority. scope builds a
 * CustodyDraftScope from a binding, and shipment, review and receipt each parse the binding they
 * carry and require it to equal the scope the caller expects. exactReceipt ties a confirmed
 * receipt back to its review, and run maps an accepted scope into a TrackingRunConfig. Rejections
 * are thrown, by require, error or the org.json getters, never returned.
 */
package com.dorvonor.carrier.data

import com.dorvonor.carrier.domain.CargoConfig
import com.dorvonor.carrier.domain.CustodyScanPurpose
import com.dorvonor.carrier.domain.DestinationConfig
import com.dorvonor.carrier.domain.PackLabelParser
import com.dorvonor.carrier.domain.ServerConfig
import com.dorvonor.carrier.domain.TrackingRunConfig
import com.dorvonor.carrier.domain.TrackingSession
import org.json.JSONArray
import org.json.JSONObject

/** Validates control-service custody responses and turns them into mobile models and tracking run configs. */
object MobileCustodyJson {
    /**
     * schemaVersion must be exactly 1, the organization must match the caller's, and authorityId
     * must be hex in 8-4-4-4-12 groups. serverNowEpochMs is read with number's default range of 1
     * to 2^53-1.
     */
    fun authority(value: JSONObject, organizationId: String): MobileAuthority {
        require(number(value, "schemaVersion", 1, 1) == 1L)
        require(text(value, "organizationId") == organizationId)
        val authorityId = text(value, "authorityId")
        require(authorityId.matches(Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")))
        return MobileAuthority(organizationId, authorityId, number(value, "serverNowEpochMs"))
    }

    /**
     * Only the organization and authority ids are compared; it returns nothing and throws
     * IllegalArgumentException with the message below on a mismatch.
     */
    fun sameAuthority(value: JSONObject, expected: MobileAuthority) {
        require(text(value, "organizationId") == expected.organizationId &&
            text(value, "authorityId") == expected.authorityId) { "원래 조직·원장과 다른 응답입니다." }
    }

    /**
     * Parses the authority fields again from the same object, then requires the request to belong
     * to this device. A PENDING request must carry neither principal nor session. An APPROVED one
     * must carry both, with one principalId across request, principal and session, and one
     * actorSessionId across request and session.
     */
    fun actor(value: JSONObject, expected: MobileAuthority, deviceId: String): MobileActorProfile {
        val authority = authority(value, expected.organizationId)
        require(authority.authorityId == expected.authorityId)
        val request = value.getJSONObject("request")
        require(text(request, "deviceId") == deviceId)
        val status = text(request, "status")
        require(status in setOf("PENDING", "APPROVED"))
        val principal = value.optJSONObject("principal")
        val session = value.optJSONObject("session")
        if (status == "PENDING") {
            require(principal == null && session == null)
        } else {
            require(principal != null && session != null)
            // These reads only force both flags to exist as booleans; their values decide
            // expiresAt below.
            principal.getBoolean("active"); session.getBoolean("active")
            require(text(principal, "principalId") == text(session, "principalId") &&
                text(request, "principalId") == text(principal, "principalId"))
            require(text(session, "deviceId") == deviceId &&
                text(request, "actorSessionId") == text(session, "actorSessionId"))
            // Versions are read only to require positive whole numbers; they are not kept.
            number(principal, "version"); number(session, "version")
        }
        // Roles and grants are only counted against these limits, not parsed.
        require(value.getJSONArray("roles").length() <= 500 &&
            value.getJSONArray("grants").length() <= 1000)
        return MobileActorProfile(
            authority = authority,
            requestId = text(request, "requestId"),
            status = status,
            deviceId = deviceId,
            principalId = principal?.let { text(it, "principalId") },
            actorSessionId = session?.let { text(it, "actorSessionId") },
            displayName = principal?.let { text(it, "displayName", 200) } ?: text(request, "claimedName", 200),
            expiresAt = if (principal == null || session == null) number(request, "expiresAtEpochMs")
            else if (!principal.getBoolean("active") || !session.getBoolean("active")) 0
            else number(session, "expiresAtEpochMs"),
            raw = value.toString(),
        )
    }

    fun scope(value: JSONObject, origin: String, authority: MobileAuthority, deviceId: String): CustodyDraftScope {
        sameAuthority(value, authority); require(value.getString("uom") == "EA")
        val session = value.getJSONObject("session")
        require(text(session, "organization_id") == authority.organizationId &&
            text(session, "device_id") == deviceId)
        val destination = session.getJSONObject("destination")
        val cargo = session.getJSONObject("cargo")
        val quantity = if (cargo.isNull("quantity")) null else finite(cargo, "quantity", 1.0, 1_000_000_000.0)
        val unit = if (cargo.isNull("unit")) null else text(cargo, "unit", 50)
        if (quantity != null || unit != null) {
            require(quantity != null && quantity == quantity.toLong().toDouble() && unit in setOf("PACK", "EA"))
        }
        // The fingerprint must be exactly 32 characters from the letters, digits, '_' and '-'.
        val fingerprint = text(value, "destinationFingerprint", 32); require(fingerprint.matches(Regex("[A-Za-z0-9_-]{32}")))
        return CustodyDraftScope(
            serverOrigin = origin.trimEnd('/'), authorityId = authority.authorityId,
            organizationId = authority.organizationId, deviceId = deviceId,
            shipmentId = text(value, "shipmentId", 120), tripId = text(session, "trip_id"),
            sessionId = text(session, "session_id"), startedAtEpochMillis = number(session, "started_at_epoch_ms"),
            sourcePositionId = text(value, "sourcePositionId"),
            destinationPositionId = text(value, "destinationPositionId"), destinationFingerprint = fingerprint,
            sku = text(value, "sku"),
            destination = DestinationConfig(text(destination, "label", 200), finite(destination, "latitude", -90.0, 90.0),
                finite(destination, "longitude", -180.0, 180.0), finite(destination, "radius_m", 10.0, 5000.0)),
            cargo = CargoConfig(text(cargo, "description", 300), quantity, unit),
        ).also { require(it.sourcePositionId != it.destinationPositionId &&
            !it.sourcePositionId.startsWith("CUSTODY:") && !it.destinationPositionId.startsWith("CUSTODY:")) }
    }

    /**
     * Cross-checks binding, lifecycle status, tracking trip and receipts so that they tell one
     * story. Any disagreement throws instead of yielding a partial shipment.
     */
    fun shipment(value: JSONObject, origin: String, authority: MobileAuthority, deviceId: String): MobileShipment {
        sameAuthority(value, authority); require(text(value, "authority") == "CONFIGURED_CONTROL_SERVICE")
        val binding = value.getJSONObject("binding"); val draft = scope(binding, origin, authority, deviceId)
        val status = text(value, "status"); require(status in setOf("BOUND", "IN_CUSTODY", "RECEIVED"))
        val capabilities = value.getJSONObject("capabilities")
        val tracking = value.getJSONObject("tracking"); val trackingStatus = text(tracking, "status")
        require(trackingStatus in setOf("NOT_STARTED", "ACTIVE", "DELIVERED"))
        // Zero is allowed here, unlike number's default minimum of 1.
        val lastSequence = if (tracking.isNull("lastSequence")) null else number(tracking, "lastSequence", 0)
        // A shipment that has not started tracking must have neither a sequence nor a trip.
        if (trackingStatus == "NOT_STARTED") {
            require(lastSequence == null && tracking.isNull("trip"))
        } else {
            require(lastSequence != null)
            val trip = tracking.getJSONObject("trip")
            require(text(trip, "organization_id") == draft.organizationId &&
                text(trip, "trip_id") == draft.tripId && text(trip, "session_id") == draft.sessionId &&
                text(trip, "device_id") == draft.deviceId &&
                number(trip, "started_at_epoch_ms") == draft.startedAtEpochMillis &&
                number(trip, "last_sequence", 0) == lastSequence &&
                text(trip, "destination_fingerprint", 32) == draft.destinationFingerprint)
            // Copies the binding through toString so that value is left unchanged, swaps in the
            // trip as its session, and requires the result to equal the draft. The trip's
            // destination and cargo must therefore match the bound session's.
            require(scope(JSONObject(value.getJSONObject("binding").toString())
                .put("session", trip), origin, authority, deviceId) == draft)
            require(text(trip, "status") in setOf("IN_TRANSIT", "ARRIVED", "DELIVERED"))
            // The trip is DELIVERED exactly when tracking is DELIVERED.
            require((text(trip, "status") == "DELIVERED") == (trackingStatus == "DELIVERED"))
        }
        val load = value.optJSONObject("loadReceipt")?.let { receipt(it, draft) }
        val receive = value.optJSONObject("receiveReceipt")?.let { receipt(it, draft) }
        require(load == null || load.phase == "LOAD")
        require(receive == null || receive.phase == "RECEIVE")
        // BOUND has no receipts, IN_CUSTODY only a load receipt, and RECEIVED both, which must
        // cover the same item set.
        when (status) {
            "IN_CUSTODY" -> require(load != null && receive == null)
            "RECEIVED" -> require(load != null && receive != null &&
                load.itemIds.toSet() == receive.itemIds.toSet())
            else -> require(load == null && receive == null)
        }
        require(trackingStatus != "DELIVERED" || receive != null)
        if (trackingStatus == "DELIVERED") {
            val trip = tracking.getJSONObject("trip")
            // A delivered trip must name the receive receipt's command as its completion, its
            // confirmation time as the delivery time, and its arrival proof.
            require(text(trip, "completion_id") == receive?.commandId &&
                number(trip, "delivered_at_epoch_ms") == receive?.confirmedAt &&
                text(trip.getJSONObject("station_arrival_proof"), "proof_id") == receive?.proofId)
            require(text(trip.getJSONObject("station_arrival_proof"),
                "destination_fingerprint", 32) == draft.destinationFingerprint)
        }
        return MobileShipment(
            draft, status,
            capability(capabilities, "load"), capability(capabilities, "receive"),
            MobileTracking(trackingStatus, lastSequence, number(tracking, "observedAtEpochMs")),
            load, receive, value.toString(),
        )
    }

    /**
     * An allowed capability must carry a grantId. A denied one may still carry one, and its reason
     * may be null.
     */
    private fun capability(root: JSONObject, name: String): MobileCapability {
        val value = root.getJSONObject(name)
        val allowed = value.getBoolean("allowed")
        val grantId = if (value.isNull("grantId")) null else text(value, "grantId")
        require(!allowed || grantId != null)
        return MobileCapability(allowed, grantId, if (value.isNull("reason")) null else text(value, "reason", 500))
    }

    fun review(
        value: JSONObject,
        expected: CustodyDraftScope,
        request: JSONObject,
        phase: String,
        principalId: String,
    ): MobileReview {
        // Checks the review against the request it answers. The scanned QR values, the pack
        // references and the counts must all agree.
        verifyOuter(value, expected, phase)
        require(text(value, "reviewId") == text(request, "reviewId"))
        // At most 100 distinct QR strings, each up to 4096 characters. They must be the same set
        // the request sent, in any order.
        val qr = strings(value.getJSONArray("qrValues"), 100, 4096)
        require(qr.toSet() == strings(request.getJSONArray("qrValues"), 100, 4096).toSet())
        val purpose = if (phase == "LOAD") CustodyScanPurpose.PACK_LOAD
        else CustodyScanPurpose.PACK_RECEIVE
        // Each label is parsed for this organization with the phase's scan purpose. The result is
        // its handling unit id.
        val numbers = qr.map {
            PackLabelParser.parse(it, expected.organizationId, purpose).handlingUnitId
        }
        val packs = value.getJSONArray("packReferences")
        require(packs.length() == numbers.size)
        // Each reference must have an id, a manifest version and a 64-hex manifest hash, but only
        // the id is kept.
        val refs = (0 until packs.length()).map {
            text(packs.getJSONObject(it).also { ref ->
                text(ref, "packHandlingUnitId"); number(ref, "manifestVersion"); hash(ref, "manifestHash")
            }, "packHandlingUnitId")
        }
        // Pack ids must be unique and equal to the ids taken from the QR labels. Together with the
        // length check, this gives one reference per scanned label.
        require(refs.distinct().size == refs.size && refs.toSet() == numbers.toSet())
        val items = strings(value.getJSONArray("itemAssetIds"), 1000)
        // packCount must equal the number of references, and pieceCount the number of distinct
        // item ids.
        require(number(value, "packCount", 1, 100) == refs.size.toLong() &&
            number(value, "pieceCount", 1, 1000) == items.size.toLong())
        require(number(value, "inventoryJournalDelta", 0, 0) == 0L)
        require(text(value, "status") in setOf("PENDING_CONFIRMATION", "CONFIRMED"))
        // For LOAD both sides must have no arrival proof. For RECEIVE the review's proof must
        // equal the request's.
        val proofId = proof(value, phase)
        require(proofId == nullableText(request, "arrivalProofId"))
        val execution = value.getJSONObject("execution")
        validateExecution(
            execution,
            expected,
            phase,
            principalId,
            text(request, "grantId"),
        )
        return MobileReview(
            expected, phase, text(value, "reviewId"), hash(value, "reviewHash"),
            number(value, "expiresAtEpochMs"), qr, refs, items, proofId,
            text(request, "grantId"), principalId, execution.toString(), value.toString(),
        )
    }

    /**
     * The phase comes from the receipt itself. verifyOuter then checks it and parses the binding
     * again against the expected scope.
     */
    fun receipt(value: JSONObject, expected: CustodyDraftScope): MobileReceipt {
        val phase = text(value, "phase"); verifyOuter(value, expected, phase)
        val result = value.getJSONObject("result")
        require(text(result, "organizationId") == expected.organizationId &&
            text(result, "shipmentId") == expected.shipmentId)
        require(text(result, "status") == if (phase == "LOAD") "LOADED" else "RECEIVED")
        val items = strings(result.getJSONArray("itemAssetIds"), 1000)
        require(number(result, "pieceCount", 1, 1000) == items.size.toLong())
        // packCount is only range-checked here; exactReceipt compares it with the review's pack
        // list.
        val packCount = number(result, "packCount", 1, 100).toInt()
        // Read only to require a boolean.
        result.getBoolean("replayed")
        return MobileReceipt(
            expected, phase, text(value, "commandId"), text(value, "reviewId"),
            hash(value, "reviewHash"), proof(value, phase), number(value, "confirmedAtEpochMs"),
            items, packCount, text(result, "journalId"),
            value.optJSONObject("execution")?.toString(), value.toString(),
        )
    }

    fun exactReceipt(
        value: JSONObject,
        review: MobileReview,
        confirmation: JSONObject,
    ): MobileReceipt {
        // On top of receipt's checks, requires the receipt to echo the review's phase, id, hash,
        // proof, items and pack count, and the commandId the confirmation sent.
        val receipt = receipt(value, review.scope)
        require(receipt.phase == review.phase &&
            receipt.commandId == text(confirmation, "commandId") &&
            receipt.reviewId == review.reviewId &&
            receipt.reviewHash == review.reviewHash &&
            receipt.proofId == review.arrivalProofId &&
            receipt.itemIds.toSet() == review.itemIds.toSet() &&
            receipt.packCount == review.packIds.size)
        // The execution block must be present. It is compared in canonical form, so key order and
        // 1 versus 1.0 do not count as differences.
        require(receipt.execution != null &&
            equivalent(JSONObject(receipt.execution), JSONObject(review.execution)))
        return receipt
    }

    fun validateExecution(
        execution: JSONObject,
        scope: CustodyDraftScope,
        phase: String,
        principalId: String,
        grantId: String,
    ) {
        // The actor must be this principal with exactly one role, WAREHOUSE_OPERATOR. Provenance
        // must name this principal, grant, phase, device and shipment.
        require(number(execution, "schemaVersion", 2, 2) == 2L &&
            text(execution, "mode") == "SHIPMENT_DELEGATION")
        val actor = execution.getJSONObject("actor")
        require(text(actor, "actorId") == principalId)
        val roles = actor.getJSONArray("roles")
        require(strings(roles, 1) == listOf("WAREHOUSE_OPERATOR"))
        execution.getJSONObject("provenance").let { provenance ->
            require(number(provenance, "schemaVersion", 1, 1) == 1L &&
                text(provenance, "principalId") == principalId &&
                text(provenance, "grantId") == grantId &&
                text(provenance, "phase") == phase &&
                text(provenance, "deviceId") == scope.deviceId &&
                text(provenance, "shipmentId") == scope.shipmentId &&
                text(provenance, "positionId") == if (phase == "LOAD") {
                    // The position is the source for LOAD and the destination for RECEIVE.
                    scope.sourcePositionId
                } else {
                    scope.destinationPositionId
                })
            // These remaining provenance fields are only required to exist as a non-empty string
            // and positive whole numbers.
            text(provenance, "actorSessionId")
            number(provenance, "principalVersion")
            number(provenance, "roleVersion")
            number(provenance, "grantVersion")
        }
    }

    private fun verifyOuter(value: JSONObject, expected: CustodyDraftScope, phase: String) {
        require(phase in setOf("LOAD", "RECEIVE") && text(value, "phase") == phase &&
            text(value, "authority") == "CONFIGURED_CONTROL_SERVICE")
        // serverNowEpochMs is given as 1 only to build the object; sameAuthority compares just the
        // two ids.
        val authority = MobileAuthority(expected.organizationId, expected.authorityId, 1)
        sameAuthority(value, authority)
        val binding = value.getJSONObject("binding")
        require(scope(binding, expected.serverOrigin, authority, expected.deviceId) == expected) {
            "배정된 원래 배송과 다른 응답입니다."
        }
    }

    /**
     * Returns the arrival proof, which must be absent for LOAD and present for any other phase.
     */
    private fun proof(value: JSONObject, phase: String): String? {
        val proof = nullableText(value, "arrivalProofId")
        require((proof == null) == (phase == "LOAD"))
        return proof
    }

    /**
     * A missing key or JSON null gives null. A present value must still pass every text rule.
     */
    fun nullableText(value: JSONObject, key: String): String? =
        if (!value.has(key) || value.isNull(key)) null else text(value, key)

    /** Non-empty, bounded string without surrounding whitespace/BOM, control characters or surrogates. */
    fun text(value: JSONObject, key: String, max: Int = 128): String {
        // A non-string value, such as a number, fails here with its own message before the content
        // rules. A string is rejected if it is padded (" a"), contains a C0 or C1 control
        // character or DEL, or contains a lone surrogate.
        val string = value.get(key) as? String ?: error("문자열 필드 형식이 다릅니다.")
        require(string.isNotEmpty() && string.length <= max &&
            string == string.trim { it.isWhitespace() || it == '\uFEFF' } &&
            string.codePoints().allMatch { it > 0x1F && it !in 0x7F..0x9F && it !in 0xD800..0xDFFF })
        return string
    }

    /**
     * The value is checked as a double, so 3.0 is accepted as 3 and 3.5 is rejected. The default
     * maximum is 2^53-1, the largest integer a double holds exactly.
     */
    fun number(value: JSONObject, key: String, min: Long = 1, max: Long = 9_007_199_254_740_991): Long {
        val parsed = value.get(key) as? Number ?: error("숫자 필드 형식이 다릅니다.")
        val raw = parsed.toDouble()
        require(raw.isFinite() && raw >= min.toDouble() && raw <= max.toDouble() &&
            raw == raw.toLong().toDouble())
        return raw.toLong()
    }

    /**
     * Both bounds are inclusive; NaN and infinities are rejected.
     */
    private fun finite(value: JSONObject, key: String, min: Double, max: Double): Double {
        val number = (value.get(key) as? Number ?: error("좌표 필드 형식이 다릅니다.")).toDouble()
        require(number.isFinite() && number in min..max); return number
    }

    /**
     * Exactly 64 lowercase hex characters.
     */
    private fun hash(value: JSONObject, key: String): String =
        text(value, key, 64).also { require(it.matches(Regex("[a-f0-9]{64}"))) }

    /**
     * Each element is wrapped in a temporary object so text can check it; non-string elements
     * fail. The array must hold 1 to max elements with no duplicates.
     */
    fun strings(array: JSONArray, max: Int, maxLength: Int = 128): List<String> {
        require(array.length() in 1..max)
        return (0 until array.length()).map { text(JSONObject().put("v", array[it]), "v", maxLength) }
            .also { require(it.distinct().size == it.size) }
    }

    fun equivalent(a: JSONObject, b: JSONObject): Boolean = canonical(a) == canonical(b)
    /**
     * Object keys are sorted before joining, and array order is kept. Both {"b":1,"a":2} and
     * {"a":2.0,"b":1} become {"a":2.0,"b":1.0}.
     */
    private fun canonical(value: Any?): String = when {
        value == null || value == JSONObject.NULL -> "null"
        value is JSONObject -> value.keys().asSequence().toList().sorted()
            .joinToString(",", "{", "}") { JSONObject.quote(it) + ":" + canonical(value.get(it)) }
        value is JSONArray -> (0 until value.length())
            .joinToString(",", "[", "]") { canonical(value[it]) }
        // Every number is written as a double, so 7 and 7.0 compare equal.
        value is Number -> value.toDouble().toString()
        value is Boolean -> value.toString()
        else -> JSONObject.quote(value.toString())
    }

    /**
     * Builds the tracking run from an accepted scope. The bearer token is passed to ServerConfig
     * as given, with the scope's trimmed origin.
     */
    fun run(scope: CustodyDraftScope, serverBearerToken: String) = TrackingRunConfig(
        TrackingSession(scope.organizationId, scope.tripId, scope.sessionId, scope.startedAtEpochMillis),
        scope.destination, scope.cargo, ServerConfig(scope.serverOrigin, serverBearerToken), scope.deviceId,
    )
}
