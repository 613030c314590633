/*
 * Validates the JSON exchanged for a shipment's journey: the server's journey state, the plan
 * request the phone builds, and the server's receipt for a saved plan. Each entry point reads raw
 * text through a size-limited parser. It requires an exact key set at every object level and
 * checks organization, authority, shipment, device and principal against the CustodyDraftScope
 * before building domain values. preparePlan feeds its request back through restorePlanDraft, and
 * receipt re-validates the stored draft first, so a value whose raw text does not re-parse to
 * itself is refused. Plans and origins go through shared private parsers, so the response and
 * receipt paths apply the same rules.
 */
package com.dorvonor.carrier.data

import com.dorvonor.carrier.domain.DestinationConfig
import org.json.JSONObject
import org.json.JSONTokener

internal object MobileJourneyJson {
    /**
     * Applied to both the character count and the UTF-8 byte count in read, so the limit is 65536
     * bytes.
     */
    const val MAX_BYTES = 64 * 1024
    /**
     * restorePlanDraft demands exactly these keys, so preparePlan must put every one of them,
     * using JSON null where there is no value.
     */
    private val requestKeys = setOf(
        "expectedOrganizationId", "expectedAuthorityId", "commandId", "shipmentId", "outboundTripId",
        "outboundSessionId", "mode", "sourceDestinationFingerprint",
    )

    fun response(raw: String, scope: CustodyDraftScope, principalId: String): MobileJourneyResponse {
        // The principal is checked before parsing, so a malformed id fails even when the payload
        // is valid.
        id(principalId)
        val root = read(raw)
        // Only versions 1 and 2 are accepted here, and only version 2 adds the returnProgress key.
        val schemaVersion = MobileCustodyJson.number(root, "schemaVersion", 1, 2)
        // Version 1 with returnProgress, or version 2 without it, fails the exact key check.
        keys(
            root,
            setOf(
                "schemaVersion", "organizationId", "authorityId", "shipmentId", "plan", "source",
                "phase", "outboundReceiveCommandId", "observedAtEpochMs", "returnTrackingSupported",
            ) + if (schemaVersion == 2L) setOf("returnProgress") else emptySet(),
        )
        outer(root, scope)
        // Cast rather than coerced, so a string such as "true" is rejected.
        val returnTrackingSupported = root["returnTrackingSupported"] as? Boolean
            ?: error("복귀 지원 상태 형식이 다릅니다.")
        // A version 1 response may only report return tracking as unsupported.
        require(schemaVersion == 2L || !returnTrackingSupported) {
            "지원하지 않는 복귀 추적 응답입니다. GPS는 시작하지 않습니다."
        }
        val source = nullableObject(root, "source")?.let { origin(it, scope) }
        val plan = nullableObject(root, "plan")?.let { plan(it, scope, principalId) }
        // Unknown phase names make enumValueOf throw IllegalArgumentException.
        val phase = enumValueOf<MobileJourneyPhase>(MobileCustodyJson.text(root, "phase"))
        val outboundReceiveCommandId = nullableId(root, "outboundReceiveCommandId")
        val observedAtEpochMs = MobileCustodyJson.number(root, "observedAtEpochMs")
        val returnProgress = if (schemaVersion == 2L) nullableObject(root, "returnProgress")?.let { progress ->
            keys(
                progress,
                setOf("sessionId", "status", "finishCommandId", "finishedAtEpochMs"),
            )
            val status = MobileCustodyJson.text(progress, "status")
            require(status in setOf("RETURNING", "ARRIVED", "COMPLETED"))
            val finish = nullableId(progress, "finishCommandId")
            val finishedAt = if (progress.isNull("finishedAtEpochMs")) null
            else MobileCustodyJson.number(progress, "finishedAtEpochMs")
            // Completion fields come as a pair. COMPLETED needs both finishCommandId and
            // finishedAtEpochMs, and RETURNING or ARRIVED must have neither.
            require(if (status == "COMPLETED") finish != null && finishedAt != null else finish == null && finishedAt == null)
            // requireNotNull(plan) makes progress without a plan fail here, before the later plan
            // check. Example: planned at 1000 and observed at 5000, a finish at 6000 is rejected.
            finishedAt?.let { require(it <= observedAtEpochMs && it >= requireNotNull(plan).plannedAtEpochMs) }
            MobileJourneyReturnProgress(fieldId(progress, "sessionId"), status, finish, finishedAt)
        } else null
        // Return progress is only allowed on a round trip whose outbound leg was received, and its
        // session must differ from the outbound session.
        require(returnProgress == null || (plan?.mode == MobileJourneyMode.ROUND_TRIP && outboundReceiveCommandId != null && returnProgress.sessionId != scope.sessionId))
        if (plan == null) {
            require(phase == MobileJourneyPhase.UNPLANNED && returnProgress == null)
        } else {
            require(plan.plannedAtEpochMs <= observedAtEpochMs)
            // Each phase is matched against the receive command and return progress, so the phase
            // cannot run ahead of the recorded evidence.
            when (phase) {
                MobileJourneyPhase.UNPLANNED -> error("운행 계획과 진행 단계가 다릅니다.")
                MobileJourneyPhase.OUTBOUND_PENDING, MobileJourneyPhase.OUTBOUND -> require(outboundReceiveCommandId == null && returnProgress == null)
                MobileJourneyPhase.RETURN_REQUIRED -> require(plan.mode == MobileJourneyMode.ROUND_TRIP && outboundReceiveCommandId != null && returnProgress == null)
                MobileJourneyPhase.RETURNING -> require(returnProgress?.status == "RETURNING")
                MobileJourneyPhase.RETURN_ARRIVED -> require(returnProgress?.status == "ARRIVED")
                // && binds tighter than ||: either a one-way trip with no return progress, or
                // return progress marked COMPLETED.
                MobileJourneyPhase.COMPLETED -> require(outboundReceiveCommandId != null && (plan.mode == MobileJourneyMode.ONE_WAY && returnProgress == null || returnProgress?.status == "COMPLETED"))
            }
        }
        // The raw text is kept so preparePlan can re-parse it and compare.
        return MobileJourneyResponse(scope, principalId, plan, source, phase, outboundReceiveCommandId, observedAtEpochMs, raw, returnProgress, returnTrackingSupported)
    }

    fun preparePlan(response: MobileJourneyResponse, mode: MobileJourneyMode, commandId: String): MobileJourneyPlanDraft {
        // Re-parsing the stored raw text must give an equal response, so a response built or
        // changed outside response() is refused.
        require(this.response(response.raw, response.scope, response.principalId) == response)
        require(response.plan == null && response.phase == MobileJourneyPhase.UNPLANNED) {
            "이미 보관된 운행 계획은 새 요청으로 바꾸지 않습니다."
        }
        require(response.outboundReceiveCommandId == null) {
            "이미 인수된 배송에 새 운행 계획을 만들지 않습니다."
        }
        val scope = response.scope
        // The request is built from the scope and returned through restorePlanDraft, so new and
        // restored drafts pass the same checks. JSONObject.NULL writes an explicit null
        // fingerprint when there is no source.
        return restorePlanDraft(
            JSONObject()
            .put("expectedOrganizationId", scope.organizationId)
            .put("expectedAuthorityId", scope.authorityId)
            .put("commandId", commandId)
            .put("shipmentId", scope.shipmentId)
            .put("outboundTripId", scope.tripId)
            .put("outboundSessionId", scope.sessionId)
            .put("mode", mode.name)
            .put("sourceDestinationFingerprint", response.source?.destinationFingerprint ?: JSONObject.NULL)
            .toString(),
            scope,
            response.principalId,
            response.source,
        )
    }

    /**
     * Rebuilds a draft from stored request text and requires it to match the scope, principal and
     * source snapshot it was made for.
     */
    fun restorePlanDraft(
        rawRequest: String,
        scope: CustodyDraftScope,
        principalId: String,
        sourceSnapshot: MobileJourneyOrigin?,
    ): MobileJourneyPlanDraft {
        val principal = id(principalId)
        val value = read(rawRequest)
        keys(value, requestKeys)
        require(
            MobileCustodyJson.text(value, "expectedOrganizationId") == scope.organizationId &&
                MobileCustodyJson.text(value, "expectedAuthorityId") == scope.authorityId &&
                fieldId(value, "shipmentId") == scope.shipmentId &&
                fieldId(value, "outboundTripId") == scope.tripId &&
                fieldId(value, "outboundSessionId") == scope.sessionId,
        ) { "원래 배송과 다른 운행 계획 요청입니다." }
        // Command ids need at least 8 characters, where other ids need 1.
        val commandId = fieldId(value, "commandId", minimum = 8)
        val mode = enumValueOf<MobileJourneyMode>(MobileCustodyJson.text(value, "mode"))
        // The snapshot is serialized and parsed again, so it must pass the same position, range
        // and fingerprint checks as a server-sent origin.
        require(sourceSnapshot?.let { origin(originValue(it), scope) } == sourceSnapshot)
        val sourceFingerprint = if (value.isNull("sourceDestinationFingerprint")) null
        else fingerprint(value, "sourceDestinationFingerprint")
        // Both sides may be null, as with a one-way plan that has no source.
        require(sourceFingerprint == sourceSnapshot?.destinationFingerprint) {
            "원래 출발지 위치 명세와 다른 요청입니다."
        }
        require(mode != MobileJourneyMode.ROUND_TRIP || sourceSnapshot != null) { "왕복 운행에는 출발 거점의 복귀 위치가 필요합니다." }
        return MobileJourneyPlanDraft(scope, principal, mode, commandId, sourceSnapshot, rawRequest)
    }

    /**
     * Accepts the server's answer to saving a plan only if it repeats the draft's command, mode
     * and origin.
     */
    fun receipt(raw: String, original: MobileJourneyPlanDraft): MobileJourneyPlanReceipt {
        require(
            restorePlanDraft(
                original.requestBody,
                original.scope,
                original.principalId,
                original.source,
            ) == original,
        )
        val value = read(raw)
        keys(value, setOf("schemaVersion", "commandId", "plan", "inventoryJournalDelta", "trackingStarted"))
        version(value, "schemaVersion")
        val commandId = fieldId(value, "commandId", minimum = 8)
        require(commandId == original.commandId)
        // The delta must be exactly 0, because saving a plan may not move inventory.
        MobileCustodyJson.number(value, "inventoryJournalDelta", 0, 0)
        // Strict comparison: true or a non-boolean value is rejected.
        require(value["trackingStarted"] == false) { "계획 저장 응답에 위치 추적 시작 결과가 섞여 있습니다." }
        val planValue = value.getJSONObject("plan")
        val plan = plan(planValue, original.scope, original.principalId)
        require(plan.planCommandId == commandId && plan.mode == original.mode && plan.origin == original.source) {
            "원래 요청의 모드·출발지와 다른 운행 계획입니다. 원문을 보존해 주세요."
        }
        return MobileJourneyPlanReceipt(commandId, plan, raw)
    }

    /**
     * Parses a stored plan and checks it against the scope and principal. It is shared by response
     * and receipt.
     */
    private fun plan(value: JSONObject, scope: CustodyDraftScope, principalId: String): MobileJourneyPlan {
        keys(
            value,
            setOf(
                "schemaVersion", "organizationId", "authorityId", "journeyId", "shipmentId",
                "mode", "owner", "outbound", "origin", "plannedAtEpochMs", "planCommandId", "version",
            ),
        )
        version(value, "schemaVersion")
        version(value, "version")
        outer(value, scope)
        val ownerValue = value.getJSONObject("owner")
        keys(ownerValue, setOf("principalId", "deviceId", "actorSessionId"))
        val owner = MobileJourneyOwner(
            fieldId(ownerValue, "principalId"),
            fieldId(ownerValue, "deviceId"),
            fieldId(ownerValue, "actorSessionId"),
        )
        // Principal and device must match. actorSessionId is read but not compared.
        require(owner.principalId == principalId && owner.deviceId == scope.deviceId) {
            "다른 담당자·휴대폰의 운행 계획입니다."
        }
        val outboundValue = value.getJSONObject("outbound")
        keys(
            outboundValue,
            setOf(
                "organizationId", "authorityId", "shipmentId", "sourcePositionId", "destinationPositionId",
                "destinationFingerprint", "sku", "uom", "session",
            ),
        )
        val session = outboundValue.getJSONObject("session")
        // For the nested session and its objects only the key sets are checked. Their values are
        // not read here.
        keys(
            session,
            setOf("organization_id", "trip_id", "session_id", "device_id", "started_at_epoch_ms", "destination", "cargo"),
        )
        keys(
            session.getJSONObject("destination"),
            setOf("label", "latitude", "longitude", "radius_m"),
        )
        keys(session.getJSONObject("cargo"), setOf("description", "quantity", "unit"))
        // The outbound assignment is rebuilt into a scope and must equal the caller's scope field
        // for field.
        require(
            MobileCustodyJson.scope(
                outboundValue,
                scope.serverOrigin,
                MobileAuthority(scope.organizationId, scope.authorityId, 1),
                scope.deviceId,
            ) == scope,
        ) { "운행 계획의 원래 출고 배정이 다릅니다." }
        val mode = enumValueOf<MobileJourneyMode>(MobileCustodyJson.text(value, "mode"))
        val origin = nullableObject(value, "origin")?.let { origin(it, scope) }
        require(mode != MobileJourneyMode.ROUND_TRIP || origin != null)
        // The plan's JSON text is kept alongside the parsed fields.
        return MobileJourneyPlan(
            scope, fieldId(value, "journeyId"), mode, owner, origin,
            MobileCustodyJson.number(value, "plannedAtEpochMs"),
            fieldId(value, "planCommandId", minimum = 8), value.toString(),
        )
    }

    /**
     * The origin must sit at the scope's source position. Its radius must be between 10 and 5000
     * metres.
     */
    private fun origin(value: JSONObject, scope: CustodyDraftScope): MobileJourneyOrigin {
        keys(value, setOf("positionId", "destination", "destinationFingerprint"))
        val positionId = fieldId(value, "positionId")
        require(positionId == scope.sourcePositionId) { "출발 거점과 복귀 위치의 거점이 다릅니다." }
        val destination = value.getJSONObject("destination")
        keys(
            destination,
            setOf("label", "latitude", "longitude", "radius_m"),
        )
        return MobileJourneyOrigin(
            positionId,
            DestinationConfig(
                MobileCustodyJson.text(destination, "label", 200),
                coordinate(destination, "latitude", -90.0, 90.0),
                coordinate(destination, "longitude", -180.0, 180.0),
                coordinate(destination, "radius_m", 10.0, 5_000.0),
            ),
            fingerprint(value, "destinationFingerprint"),
        )
    }

    private fun coordinate(value: JSONObject, key: String, minimum: Double, maximum: Double): Double {
        // A non-number fails here, and NaN or infinite values fail the next check.
        val number = (value[key] as? Number)?.toDouble() ?: error("출발지 좌표 형식이 다릅니다.")
        require(number.isFinite() && number in minimum..maximum)
        return number
    }

    /**
     * Inverse of origin, used only to re-validate a source snapshot.
     */
    private fun originValue(value: MobileJourneyOrigin): JSONObject = JSONObject()
        .put("positionId", value.positionId)
        .put("destinationFingerprint", value.destinationFingerprint)
        .put(
            "destination",
            JSONObject()
                .put("label", value.destination.label)
                .put("latitude", value.destination.latitude)
                .put("longitude", value.destination.longitude)
                .put("radius_m", value.destination.radiusMeters),
        )

    private fun outer(value: JSONObject, scope: CustodyDraftScope) {
        // Checks organization and authority, then the shipment, against the scope.
        MobileCustodyJson.sameAuthority(value, MobileAuthority(scope.organizationId, scope.authorityId, 1))
        require(fieldId(value, "shipmentId") == scope.shipmentId)
    }

    private fun read(raw: String): JSONObject {
        // The length check alone misses multibyte text. For example, 30000 Korean characters pass
        // it but take 90000 UTF-8 bytes and are rejected.
        require(raw.length <= MAX_BYTES && raw.toByteArray(Charsets.UTF_8).size <= MAX_BYTES) {
            "운행 계획 원문의 크기가 허용 범위를 넘었습니다."
        }
        val tokener = JSONTokener(raw)
        // Arrays and scalars at the top level are rejected.
        val root = tokener.nextValue() as? JSONObject ?: error("운행 계획 원문이 객체가 아닙니다.")
        // Nothing may follow the top-level object.
        require(tokener.nextClean().code == 0) { "운행 계획 원문 뒤에 다른 내용이 있습니다." }
        return root
    }

    private fun keys(value: JSONObject, expected: Set<String>) {
        // Exact equality, so both a missing key and an extra key are rejected.
        require(value.keys().asSequence().toSet() == expected) {
            "지원하지 않는 운행 계획 형식입니다. 원래 기록은 유지해 주세요."
        }
    }

    private fun version(value: JSONObject, key: String) {
        MobileCustodyJson.number(value, key, 1, 1)
    }

    private fun fieldId(value: JSONObject, key: String, minimum: Int = 1): String =
        id(MobileCustodyJson.text(value, key), minimum)

    /**
     * isNull is true for a missing key as well as for JSON null. The exact key checks keep keys
     * from being missing.
     */
    private fun nullableId(value: JSONObject, key: String): String? =
        if (value.isNull(key)) null else fieldId(value, key)

    private fun nullableObject(value: JSONObject, key: String): JSONObject? =
        if (value.isNull(key)) null else value.getJSONObject(key)

    private fun fingerprint(value: JSONObject, key: String): String =
        MobileCustodyJson.text(value, key, 32).also { require(it.matches(Regex("[A-Za-z0-9_-]{32}"))) }

    private fun id(value: String, minimum: Int = 1): String {
        // The length runs from minimum to 128, and the first character must be a letter or digit.
        require(value.length in minimum..128 && value.matches(Regex("[A-Za-z0-9][A-Za-z0-9._:-]*")))
        return value
    }
}
