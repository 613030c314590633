/*
 * Validates and builds the JSON exchanged for an empty return trip (kind EMPTY_RETURN) that
 * follows the outbound leg of a round-trip journey. Drafts for the START, VERIFY and FINISH
 * commands and for location batches are built as JSON and then re-parsed through restoreCommand or
 * restoreBatch, so fresh and stored drafts pass the same checks. The response parsers first
 * re-validate the draft they answer, then check the server reply against it and against the
 * MobileReturnContext. Each parsed object must have an exact key set, and nested sessions, proofs,
 * receipts and states are rebuilt and cross-checked; any mismatch throws instead of returning a
 * partial value. A session is obtained from a START receipt, and VERIFY, FINISH and both batch
 * kinds need that session.
 */
package com.dorvonor.carrier.data

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

internal object MobileReturnJson {
    /**
     * Default size limit for objectValue. Both the character count and the UTF-8 byte count of a
     * raw text must stay within it.
     */
    const val MAX_BYTES = 64 * 1024
    /**
     * Keys that every command and batch request starts with. base writes them and requestScope
     * checks them; restoreCommand and restoreBatch add the keys for each action or batch kind.
     */
    private val baseKeys = setOf("expectedOrganizationId", "expectedAuthorityId", "shipmentId", "journeyId", "sessionId")
    /**
     * Exact key set of a location event. A missing key or an extra key makes location fail.
     */
    private val eventKeys = setOf(
        "schema_version", "event_id", "organization_id", "trip_id", "session_id",
        "sequence", "recorded_at_epoch_ms", "received_at_epoch_ms", "latitude", "longitude",
        "accuracy_m", "speed_mps", "bearing_deg", "altitude_m", "provider",
        "permission_quality", "is_mock",
    )
    /**
     * Per-event statuses a reconciliation reply may report. Any other string is rejected, and
     * resumeAllowed may only be true when every event is ACCEPTED.
     */
    private val statuses = setOf(
        "ACCEPTED", "REPLAY_REQUIRED", "HISTORICAL_REPLAY_REQUIRED", "SEQUENCE_CONFLICT",
        "PAYLOAD_CONFLICT", "UNVERIFIABLE", "RAW_EXPIRED", "AFTER_COMPLETION",
    )

    /**
     * Parses a read of the return state. The state may be null when no return session exists. When
     * expectedSession is given, a state is required and its session must equal the expected one.
     * For example, serverTimeEpochMs 1000 with a state updatedAtEpochMs of 1001 fails.
     */
    fun read(
        raw: String,
        context: MobileReturnContext,
        expectedSession: MobileReturnSession? = null,
    ): MobileReturnRead {
        validateContext(context)
        // A stored session must belong to the same context, so a session from another journey
        // cannot vouch for this read.
        expectedSession?.let {
            validateSession(it)
            require(it.context == context)
        }
        val value = objectValue(raw)
        keys(value, setOf("schemaVersion", "state", "serverTimeEpochMs"))
        version(value)
        // isNull is true for a JSON null. The key's presence was already enforced by keys, so null
        // here means the server reports no return session.
        val state = nullableObject(value, "state")?.let { state(it, context, expectedSession) }
        val serverTime = number(value, "serverTimeEpochMs")
        require(state == null || state.updatedAtEpochMs <= serverTime)
        require(expectedSession == null || state != null)
        // The untouched raw text is kept for later storage rather than a reserialized copy.
        return MobileReturnRead(context, state, serverTime, raw)
    }

    /**
     * The draft is passed through restoreCommand, so a bad id, or a startedAtEpochMs before the
     * plan's plannedAtEpochMs, throws here instead of being sent. The draft carries no expected
     * session because none exists before START.
     */
    fun startDraft(
        context: MobileReturnContext,
        commandId: String,
        sessionId: String,
        startedAtEpochMs: Long,
    ): MobileReturnCommandDraft = restoreCommand(
        base(context, sessionId)
            .put("commandId", commandId)
            .put("startedAtEpochMs", startedAtEpochMs)
            .put("outboundReceiveCommandId", context.outboundReceiveCommandId)
            .toString(),
        MobileReturnAction.START,
        context,
    )

    /**
     * A VERIFY draft is tied to an existing session. The token is only checked for length by
     * restoreCommand.
     */
    fun verifyDraft(
        session: MobileReturnSession,
        commandId: String,
        token: String,
    ): MobileReturnCommandDraft = restoreCommand(
        base(session.context, session.sessionId)
            .put("commandId", commandId)
            .put("token", token)
            .toString(),
        MobileReturnAction.VERIFY,
        session.context,
        session,
    )

    /**
     * Builds FINISH from a parsed state. The state must be ARRIVED, must have an unexpired proof
     * and must not yet hold a finish receipt.
     */
    fun finishDraft(
        state: MobileReturnState,
        commandId: String,
        confirmedAtEpochMs: Long,
    ): MobileReturnCommandDraft {
        // Re-parsing state.raw and comparing it with the state rejects a state object whose fields
        // no longer match the text it was read from.
        require(state(objectValue(state.raw), state.session.context, state.session) == state)
        val proof = state.proof
        require(state.status == MobileReturnStatus.ARRIVED && state.finishReceipt == null && proof != null) {
            "도착과 원래 거점 인증을 확인한 뒤 복귀를 마쳐 주세요."
        }
        // The window is half-open. With verifiedAtEpochMs 1_000_000 and expiresAtEpochMs
        // 2_800_000, a confirmation at 2_799_999 passes and one at 2_800_000 fails.
        require(confirmedAtEpochMs >= proof.verifiedAtEpochMs && confirmedAtEpochMs < proof.expiresAtEpochMs)
        return restoreCommand(
            base(state.session.context, state.session.sessionId)
                .put("commandId", commandId)
                .put("proofId", proof.proofId)
                .put("confirmedAtEpochMs", confirmedAtEpochMs)
                .toString(),
            MobileReturnAction.FINISH,
            state.session.context,
            state.session,
        )
    }

    /**
     * Validates a command body for one action, whether freshly built or restored from storage, and
     * wraps it unchanged as the draft's requestBody.
     */
    fun restoreCommand(
        raw: String,
        action: MobileReturnAction,
        context: MobileReturnContext,
        expectedSession: MobileReturnSession? = null,
    ): MobileReturnCommandDraft {
        validateContext(context)
        expectedSession?.let {
            validateSession(it)
            require(it.context == context)
        }
        // Only START may run without a known session. VERIFY and FINISH rely on expectedSession
        // below, which is why the later requireNotNull cannot fail.
        require(action == MobileReturnAction.START || expectedSession != null)
        val value = objectValue(raw)
        // The allowed keys are baseKeys plus commandId plus the action's own fields. A START body
        // with a token key, for example, is rejected.
        keys(value, baseKeys + "commandId" + when (action) {
            MobileReturnAction.START -> setOf("startedAtEpochMs", "outboundReceiveCommandId")
            MobileReturnAction.VERIFY -> setOf("token")
            MobileReturnAction.FINISH -> setOf("proofId", "confirmedAtEpochMs")
        })
        requestScope(value, context)
        val sessionId = fieldId(value, "sessionId")
        // The return trip must use its own session id, distinct from the outbound session in the
        // scope.
        require(sessionId != context.scope.sessionId) {
            "출고 세션과 별도의 복귀 세션이 필요합니다."
        }
        require(expectedSession == null || expectedSession.sessionId == sessionId)
        // Command ids must be at least 8 characters, while other ids need only 1.
        val commandId = fieldId(value, "commandId", 8)
        when (action) {
            MobileReturnAction.START -> {
                require(fieldId(value, "outboundReceiveCommandId", 8) == context.outboundReceiveCommandId)
                val started = number(value, "startedAtEpochMs")
                require(started >= context.plan.plannedAtEpochMs)
                // When a restored START is checked against a known session, its command id and
                // start time must be the ones the server recorded.
                require(expectedSession == null || expectedSession.startCommandId == commandId && expectedSession.startedAtEpochMs == started)
            }
            // The token's value is not kept; it is only checked as text of at most 4096
            // characters.
            MobileReturnAction.VERIFY -> text(value, "token", 4096)
            MobileReturnAction.FINISH -> {
                // proofId is only checked for id format here. receipt later matches it against the
                // proof the server returns.
                fieldId(value, "proofId")
                require(number(value, "confirmedAtEpochMs") >= requireNotNull(expectedSession).startedAtEpochMs)
            }
        }
        return MobileReturnCommandDraft(context, action, sessionId, commandId, raw, expectedSession)
    }

    /**
     * Checks a command reply against the draft it answers and returns the receipt carrying the
     * server's exact text.
     */
    fun receipt(
        raw: String,
        original: MobileReturnCommandDraft,
    ): MobileReturnCommandReceipt {
        // Restoring the draft from its own requestBody and comparing the result rejects a draft
        // whose fields disagree with its body.
        require(
            restoreCommand(
                original.requestBody,
                original.action,
                original.context,
                original.expectedSession,
            ) == original,
        )
        // For START, expectedSession is null, so any session matching the context is accepted. For
        // later actions, the session must equal the stored one.
        val receipt = commandReceipt(objectValue(raw), original.context, original.expectedSession)
        require(
            receipt.action == original.action &&
                receipt.commandId == original.commandId &&
                receipt.session.sessionId == original.sessionId,
        )
        // The request body is parsed again to read the fields the draft does not keep, such as
        // startedAtEpochMs and proofId.
        val requested = objectValue(original.requestBody)
        when (original.action) {
            MobileReturnAction.START -> require(
                receipt.session.startCommandId == original.commandId &&
                    receipt.session.startedAtEpochMs == number(requested, "startedAtEpochMs"),
            )
            MobileReturnAction.VERIFY -> require(
                receipt.proof?.verificationId == original.commandId,
            )
            MobileReturnAction.FINISH -> require(
                receipt.proof?.proofId == fieldId(requested, "proofId"),
            )
        }
        // commandReceipt stored a reserialized copy of the object, so the raw text is replaced
        // with the server's exact reply.
        return receipt.copy(raw = raw)
    }

    /**
     * A plain ingest holds 1 to 50 events. Each event is parsed on its own, and the assembled body
     * is checked again by restoreBatch, including its overall size.
     */
    fun ingestDraft(session: MobileReturnSession, rawEvents: List<String>): MobileReturnBatchDraft {
        require(rawEvents.size in 1 until 51)
        return restoreBatch(
            base(session.context, session.sessionId)
                .put("events", JSONArray().apply { rawEvents.forEach { put(objectValue(it)) } })
                .toString(),
            session,
            false,
        )
    }

    /**
     * A reconciliation may mix raw events and expired receipts, up to 50 together, and may be
     * empty.
     */
    fun reconcileDraft(
        session: MobileReturnSession,
        rawEvents: List<String>,
        expired: List<MobileReturnExpiredEvent>,
    ): MobileReturnBatchDraft {
        require(rawEvents.size <= 50 && expired.size <= 50 && rawEvents.size + expired.size <= 50)
        return restoreBatch(
            base(session.context, session.sessionId)
                .put("events", JSONArray().apply { rawEvents.forEach { put(objectValue(it)) } })
                .put("expiredReceipts", JSONArray().apply { expired.forEach { put(expiredValue(it)) } })
                .toString(),
            session,
            true,
        )
    }

    /**
     * Validates a batch body against the session. Every event must be a location of this session,
     * and with reconciliation the expiredReceipts array is required.
     */
    fun restoreBatch(
        raw: String,
        session: MobileReturnSession,
        reconciliation: Boolean,
    ): MobileReturnBatchDraft {
        validateSession(session)
        val value = objectValue(raw)
        keys(
            value,
            baseKeys + "events" + if (reconciliation) setOf("expiredReceipts") else emptySet(),
        )
        requestScope(value, session.context)
        require(fieldId(value, "sessionId") == session.sessionId)
        // getJSONArray throws if events is missing or is not an array. location ties each event to
        // the session's trip and session id.
        val events = objects(value.getJSONArray("events")).map { location(it, session) }
        val expired = if (reconciliation)
            objects(value.getJSONArray("expiredReceipts")).map { expired(it) }
        else
            emptyList()
        // A reconciliation batch may be empty; a plain ingest batch needs at least one event.
        val minimumSize = if (reconciliation) 0 else 1
        require(minimumSize <= events.size + expired.size && events.size + expired.size < 51)
        // Event sequences must strictly increase in array order. Ids and sequences must also be
        // unique across events and expired receipts together. For example, events with sequences 3
        // and 5 plus an expired receipt with sequence 4 pass, while events with sequences 5 and 3
        // fail.
        require(
            events.zipWithNext().all { (left, right) -> left.sequence < right.sequence } &&
                (events.map { it.eventId } + expired.map { it.eventId }).let {
                    it.distinct().size == it.size
                } && (events.map { it.sequence } + expired.map { it.sequence }).let {
                    it.distinct().size == it.size
                },
        )
        return MobileReturnBatchDraft(session, events, expired, reconciliation, raw)
    }

    /**
     * Checks the reply to a plain ingest batch.
     */
    fun ingestResponse(
        raw: String,
        original: MobileReturnBatchDraft,
    ): MobileReturnIngest {
        // A reconciliation draft cannot be answered here, and the draft must still match its own
        // body.
        require(!original.reconciliation && restoreBatch(original.requestBody, original.session, false) == original)
        val value = objectValue(raw)
        keys(
            value,
            setOf("schemaVersion", "state", "acceptedEventIds", "duplicateEventIds", "serverTimeEpochMs", "inventoryJournalDelta"),
        )
        version(value)
        // With min and max both 0, the reply must report an inventory journal delta of exactly 0.
        number(value, "inventoryJournalDelta", 0, 0)
        val state = state(value.getJSONObject("state"), original.session.context, original.session)
        val accepted = ids(value.getJSONArray("acceptedEventIds"))
        val duplicates = ids(value.getJSONArray("duplicateEventIds"))
        // Accepted and duplicate ids must together cover exactly the sent events, each once. For
        // sent a and b, accepted [a] with duplicates [b] passes, while accepted [a, b] with
        // duplicates [b] fails.
        require(
            (accepted + duplicates).let { it.distinct().size == it.size } &&
                (accepted + duplicates).toSet() == original.events.map { it.eventId }.toSet(),
        )
        val serverTime = number(value, "serverTimeEpochMs")
        require(state.updatedAtEpochMs <= serverTime)
        // Unless the return is COMPLETED, the state's lastSequence must reach every sequence that
        // was sent.
        if (state.status != MobileReturnStatus.COMPLETED) {
            require(original.events.all { it.sequence <= state.lastSequence })
        }
        return MobileReturnIngest(state, accepted, duplicates, serverTime, raw)
    }

    /**
     * Checks a reconciliation reply. Each sent event and expired receipt must come back exactly
     * once with a known status.
     */
    fun reconcileResponse(
        raw: String,
        original: MobileReturnBatchDraft,
    ): MobileReturnReconciliation {
        require(original.reconciliation && restoreBatch(original.requestBody, original.session, true) == original)
        val value = objectValue(raw)
        keys(value, setOf("schemaVersion", "state", "events", "resumeAllowed", "serverTimeEpochMs"))
        version(value)
        val state = state(value.getJSONObject("state"), original.session.context, original.session)
        // Each sent event is reduced to id, sequence and the fingerprint LocationFingerprint.of
        // gives for its raw text, so it can be compared like an expired receipt.
        val expected = original.events.map {
            MobileReturnExpiredEvent(it.eventId, it.sequence, LocationFingerprint.of(it.raw))
        } + original.expiredReceipts
        val reconciled = objects(value.getJSONArray("events")).map { item ->
            keys(item, setOf("event_id", "sequence", "payload_fingerprint", "status"))
            // A copy without status is parsed, because expired requires exactly its three keys.
            val event = expired(JSONObject(item.toString()).apply { remove("status") })
            val status = text(item, "status")
            // singleOrNull requires exactly one expected entry with that id, and the whole entry
            // must be equal, including sequence and fingerprint.
            require(status in statuses && expected.singleOrNull { it.eventId == event.eventId } == event)
            MobileReturnReconciledEvent(event, status)
        }
        // Equal counts plus unique ids make the match one-to-one, so no sent item is left
        // unreported.
        require(reconciled.size == expected.size && reconciled.map { it.event.eventId }.distinct().size == reconciled.size)
        val resumeAllowed = boolean(value, "resumeAllowed")
        // Resuming is allowed only when the return is not COMPLETED and every event was ACCEPTED.
        require(
            !resumeAllowed || state.status != MobileReturnStatus.COMPLETED && reconciled.all { it.status == "ACCEPTED" },
        )
        val serverTime = number(value, "serverTimeEpochMs")
        require(state.updatedAtEpochMs <= serverTime)
        return MobileReturnReconciliation(state, reconciled, resumeAllowed, serverTime, raw)
    }

    /**
     * Parses a return state and enforces how its counters, location, arrival, proof and finish
     * relate to one another.
     */
    private fun state(
        value: JSONObject,
        context: MobileReturnContext,
        expected: MobileReturnSession?,
    ): MobileReturnState {
        keys(value, setOf(
            "schemaVersion", "session", "status", "latestLocation", "lastSequence",
            "receivedEventCount", "insideSamples", "lastQualifyingRecordedAtEpochMs",
            "distanceToOriginM", "arrivedAtEpochMs", "proof", "finishReceipt", "updatedAtEpochMs",
        ))
        version(value)
        val session = session(value.getJSONObject("session"), context, expected)
        val status = MobileReturnStatus.valueOf(text(value, "status"))
        val latest = nullableObject(value, "latestLocation")?.let { location(it, session) }
        // These three counters may be 0, unlike the default minimum of 1 in number.
        val lastSequence = number(value, "lastSequence", 0)
        val receivedCount = number(value, "receivedEventCount", 0)
        val insideSamples = number(value, "insideSamples", 0)
        val lastQualifying = nullableNumber(value, "lastQualifyingRecordedAtEpochMs")
        // The distance to the origin is either null or a finite value of at least 0.
        val distance = nullableFinite(value, "distanceToOriginM", 0.0, Double.MAX_VALUE)
        val arrivedAt = nullableNumber(value, "arrivedAtEpochMs")
        val proof = nullableObject(value, "proof")?.let { proof(it, session) }
        val finish = nullableObject(value, "finishReceipt")?.let { commandReceipt(it, context, session) }
        val updatedAt = number(value, "updatedAtEpochMs")
        require(receivedCount <= lastSequence)
        // With no latest location, there is no distance, no inside samples and no qualifying time.
        // With a location, its sequence may not pass lastSequence, at least one event was
        // received, and a distance exists.
        require(
            if (latest == null) distance == null && insideSamples == 0L && lastQualifying == null
            else latest.sequence <= lastSequence && receivedCount > 0L && distance != null,
        )
        // receivedEventCount is 0 exactly when no sequence was seen and no location exists.
        require((receivedCount == 0L) == (lastSequence == 0L && latest == null))
        require(insideSamples <= receivedCount && (lastQualifying == null || lastQualifying >= session.startedAtEpochMs))
        // Status RETURNING goes with a null arrivedAtEpochMs, and any other status needs an
        // arrival time.
        require((status == MobileReturnStatus.RETURNING) == (arrivedAt == null))
        require(arrivedAt == null || arrivedAt >= session.startedAtEpochMs)
        // ARRIVED needs a latest location and at least 2 inside samples.
        require(status != MobileReturnStatus.ARRIVED || latest != null && insideSamples >= 2)
        require(proof == null || proof.verifiedAtEpochMs <= updatedAt)
        // COMPLETED goes exactly with a finish receipt.
        require((status == MobileReturnStatus.COMPLETED) == (finish != null))
        // The !! cannot fail, because commandReceipt's FINISH branch already requires finishedAt.
        // When the state holds a proof, the receipt's proof must equal it.
        require(finish == null || finish.action == MobileReturnAction.FINISH && (proof == null || finish.proof == proof) && finish.finishedAtEpochMs!! <= updatedAt)
        return MobileReturnState(
            session, status, latest, lastSequence, receivedCount, insideSamples,
            lastQualifying, distance, arrivedAt, proof, finish, updatedAt, value.toString(),
        )
    }

    /**
     * Parses a command receipt, whether top-level or nested in a state, and checks which fields
     * each action may carry.
     */
    private fun commandReceipt(
        value: JSONObject,
        context: MobileReturnContext,
        expected: MobileReturnSession?,
    ): MobileReturnCommandReceipt {
        keys(
            value,
            setOf("schemaVersion", "action", "commandId", "session", "proof", "finishedAtEpochMs", "inventoryJournalDelta"),
        )
        version(value)
        number(value, "inventoryJournalDelta", 0, 0)
        val action = MobileReturnAction.valueOf(text(value, "action"))
        val commandId = fieldId(value, "commandId", 8)
        val session = session(value.getJSONObject("session"), context, expected)
        val proof = nullableObject(value, "proof")?.let { proof(it, session) }
        val finishedAt = nullableNumber(value, "finishedAtEpochMs")
        when (action) {
            // START echoes the session's start command and has neither proof nor finish time.
            MobileReturnAction.START -> require(commandId == session.startCommandId && proof == null && finishedAt == null)
            MobileReturnAction.VERIFY -> require(proof?.verificationId == commandId && finishedAt == null)
            // FINISH must fall in the proof's window, the same half-open range finishDraft
            // enforces.
            MobileReturnAction.FINISH -> require(proof != null && finishedAt != null && finishedAt >= proof.verifiedAtEpochMs && finishedAt < proof.expiresAtEpochMs)
        }
        return MobileReturnCommandReceipt(action, commandId, session, proof, finishedAt, value.toString())
    }

    /**
     * Parses a session and requires every scope, plan, owner and origin field to match the
     * context. When expected is given, the session must also equal the stored one.
     */
    private fun session(
        value: JSONObject,
        context: MobileReturnContext,
        expected: MobileReturnSession?,
    ): MobileReturnSession {
        keys(value, setOf(
            "schemaVersion", "kind", "organizationId", "authorityId", "shipmentId",
            "journeyId", "tripId", "sessionId", "owner", "origin", "startedAtEpochMs",
            "startCommandId", "outboundReceiveCommandId",
        ))
        version(value)
        require(text(value, "kind") == "EMPTY_RETURN")
        val scope = context.scope
        require(
            text(value, "organizationId") == scope.organizationId &&
                text(value, "authorityId") == scope.authorityId &&
                fieldId(value, "shipmentId") == scope.shipmentId &&
                fieldId(value, "journeyId") == context.plan.journeyId &&
                fieldId(value, "tripId") == "return:${context.plan.journeyId}" &&
                fieldId(value, "outboundReceiveCommandId", 8) == context.outboundReceiveCommandId,
        )
        val owner = value.getJSONObject("owner").let {
            keys(it, setOf("principalId", "deviceId", "actorSessionId"))
            MobileJourneyOwner(
                fieldId(it, "principalId"),
                fieldId(it, "deviceId"),
                fieldId(it, "actorSessionId"),
            )
        }
        require(owner.principalId == context.principalId && owner.deviceId == scope.deviceId)
        val origin = value.getJSONObject("origin")
        // validateContext has already required a planned origin, so this cannot fail for a
        // validated context.
        val plannedOrigin = requireNotNull(context.plan.origin)
        keys(origin, setOf("positionId", "destination", "destinationFingerprint"))
        require(
            fieldId(origin, "positionId") == plannedOrigin.positionId &&
                text(origin, "destinationFingerprint") == plannedOrigin.destinationFingerprint,
        )
        val destination = origin.getJSONObject("destination")
        keys(destination, setOf("label", "latitude", "longitude", "radius_m"))
        // Coordinates and radius are compared with exact double equality to the planned
        // destination, after range checks.
        require(
            text(destination, "label", 200) == plannedOrigin.destination.label &&
                finite(destination, "latitude", -90.0, 90.0) == plannedOrigin.destination.latitude &&
                finite(destination, "longitude", -180.0, 180.0) == plannedOrigin.destination.longitude &&
                finite(destination, "radius_m", 10.0, 5000.0) == plannedOrigin.destination.radiusMeters,
        )
        val startedAt = number(value, "startedAtEpochMs")
        require(startedAt >= context.plan.plannedAtEpochMs)
        val parsed = MobileReturnSession(
            context,
            fieldId(value, "sessionId"),
            owner,
            startedAt,
            fieldId(value, "startCommandId", 8),
            value.toString(),
        )
        // The session id must also differ from the outbound session, matching the rule in
        // restoreCommand.
        require(parsed.sessionId != scope.sessionId)
        // raw is cleared on both sides, so the comparison ignores differences in serialized text
        // and compares only fields.
        require(expected == null || parsed.copy(raw = "") == expected.copy(raw = "")) {
            "보관된 복귀 운행과 서버의 원본이 다릅니다."
        }
        return parsed
    }

    /**
     * Parses an origin verification proof. Its fingerprint must be the planned origin's, and it
     * cannot predate the session start.
     */
    private fun proof(value: JSONObject, session: MobileReturnSession): MobileReturnProof {
        keys(value, setOf(
            "proofId", "verificationId", "terminalId", "stationId",
            "destinationFingerprint", "verifiedAtEpochMs", "expiresAtEpochMs",
        ))
        val destination = text(value, "destinationFingerprint")
        require(destination == session.context.plan.origin?.destinationFingerprint)
        val verifiedAt = number(value, "verifiedAtEpochMs")
        val expiresAt = number(value, "expiresAtEpochMs")
        // A proof is valid for exactly 30 minutes after verification.
        require(verifiedAt >= session.startedAtEpochMs && expiresAt == verifiedAt + 30 * 60 * 1_000L)
        return MobileReturnProof(
            fieldId(value, "proofId"),
            fieldId(value, "verificationId", 8),
            fieldId(value, "terminalId"),
            fieldId(value, "stationId"),
            destination,
            verifiedAt,
            expiresAt,
        )
    }

    /**
     * Parses one location event of this session's trip. The schema string, organization, trip and
     * session must all match.
     */
    private fun location(value: JSONObject, session: MobileReturnSession): MobileReturnLocation {
        keys(value, eventKeys)
        require(
            text(value, "schema_version") == "carrier.location.v1" &&
                text(value, "organization_id") == session.context.scope.organizationId &&
                fieldId(value, "trip_id") == session.tripId &&
                fieldId(value, "session_id") == session.sessionId,
        )
        require(text(value, "permission_quality") in setOf("precise", "approximate"))
        // Provider, speed, bearing and altitude are range-checked only and are not kept.
        text(value, "provider", 100)
        nullableFinite(value, "speed_mps", 0.0, 1000.0)
        nullableFinite(value, "bearing_deg", 0.0, 360.0)
        nullableFinite(value, "altitude_m", -15_000.0, 100_000.0)
        val recordedAt = number(value, "recorded_at_epoch_ms")
        val receivedAt = number(value, "received_at_epoch_ms")
        // An event may not be recorded before the session started or received before it was
        // recorded.
        require(recordedAt >= session.startedAtEpochMs && receivedAt >= recordedAt)
        return MobileReturnLocation(
            fieldId(value, "event_id"),
            number(value, "sequence"),
            recordedAt,
            receivedAt,
            finite(value, "latitude", -90.0, 90.0),
            finite(value, "longitude", -180.0, 180.0),
            nullableFinite(value, "accuracy_m", 0.0, 100_000.0),
            text(value, "permission_quality"),
            boolean(value, "is_mock"),
            value.toString(),
        )
    }

    /**
     * Parses an expired receipt. The fingerprint is either null or exactly 64 lowercase hex
     * characters.
     */
    private fun expired(value: JSONObject): MobileReturnExpiredEvent {
        keys(value, setOf("event_id", "sequence", "payload_fingerprint"))
        val fingerprint = if (value.isNull("payload_fingerprint")) null
            else text(value, "payload_fingerprint", 64).also { require(it.matches(Regex("[a-f0-9]{64}"))) }
        return MobileReturnExpiredEvent(
            fieldId(value, "event_id"),
            number(value, "sequence"),
            fingerprint,
        )
    }

    /**
     * Inverse of expired. A null fingerprint is written as JSON null, so the key stays present for
     * the exact key check.
     */
    private fun expiredValue(value: MobileReturnExpiredEvent) = JSONObject()
        .put("event_id", value.eventId)
        .put("sequence", value.sequence)
        .put("payload_fingerprint", value.payloadFingerprint ?: JSONObject.NULL)

    /**
     * Checks a context by wrapping the plan's raw text in a journey response in phase
     * RETURN_REQUIRED and parsing it with MobileJourneyJson.response. The parsed plan must equal
     * context.plan, and the plan must be a round trip with an origin.
     */
    internal fun validateContext(context: MobileReturnContext) {
        id(context.principalId)
        id(context.outboundReceiveCommandId, 8)
        val plan = context.plan
        val scope = context.scope
        require(plan.mode == MobileJourneyMode.ROUND_TRIP && plan.origin != null)
        val source = JSONObject()
            .put("schemaVersion", 1)
            .put("organizationId", scope.organizationId)
            .put("authorityId", scope.authorityId)
            .put("shipmentId", scope.shipmentId)
            .put("plan", objectValue(plan.raw))
            .put("source", JSONObject.NULL)
            .put("phase", "RETURN_REQUIRED")
            .put("outboundReceiveCommandId", context.outboundReceiveCommandId)
            .put("observedAtEpochMs", plan.plannedAtEpochMs)
            .put("returnTrackingSupported", false)
        require(MobileJourneyJson.response(source.toString(), scope, context.principalId).plan == plan)
        // The derived trip id must itself be a valid id. A 121-character journey id gives exactly
        // 128 characters and passes, while 122 characters fail.
        id("return:${plan.journeyId}")
    }

    /**
     * Re-parses a session from its own raw text against its context and itself, rejecting an
     * edited copy.
     */
    internal fun validateSession(value: MobileReturnSession) {
        validateContext(value.context)
        session(objectValue(value.raw), value.context, value)
    }

    /**
     * Writes the baseKeys values from the context. requestScope checks the same fields on the way
     * back.
     */
    private fun base(context: MobileReturnContext, sessionId: String) = JSONObject()
        .put("expectedOrganizationId", context.scope.organizationId)
        .put("expectedAuthorityId", context.scope.authorityId)
        .put("shipmentId", context.scope.shipmentId)
        .put("journeyId", context.plan.journeyId)
        .put("sessionId", sessionId)

    /**
     * Ties a request body to the context's organization, authority, shipment and journey.
     */
    private fun requestScope(value: JSONObject, context: MobileReturnContext) {
        val scope = context.scope
        require(
            text(value, "expectedOrganizationId") == scope.organizationId &&
                text(value, "expectedAuthorityId") == scope.authorityId &&
                fieldId(value, "shipmentId") == scope.shipmentId &&
                fieldId(value, "journeyId") == context.plan.journeyId,
        )
    }

    /**
     * Parses exactly one JSON object from text of bounded size. The limit itself must lie between
     * 1 byte and 256 KiB.
     */
    internal fun objectValue(raw: String, maximumBytes: Int = MAX_BYTES): JSONObject {
        require(maximumBytes in 1..(256 * 1024))
        // The length check is cheap, and the byte check catches characters that take several UTF-8
        // bytes; a Hangul syllable, for example, takes 3.
        require(
            raw.length <= maximumBytes &&
                raw.toByteArray(Charsets.UTF_8).size <= maximumBytes,
        ) {
            "복귀 운행 원문의 크기가 허용 범위를 넘었습니다."
        }
        ReturnJsonSyntax(raw).check()
        val tokener = JSONTokener(raw)
        val value = tokener.nextValue() as? JSONObject
            ?: throw IllegalStateException("복귀 원문은 객체여야 합니다.")
        require(tokener.nextClean() == '\u0000')
        return value
    }

    /**
     * At most 50 entries. getJSONObject throws if an element is not an object.
     */
    private fun objects(array: JSONArray): List<JSONObject> {
        require(array.length() <= 50)
        return List(array.length(), array::getJSONObject)
    }

    /**
     * Each entry must be a JSON string that passes id. A number is rejected rather than converted.
     */
    private fun ids(array: JSONArray): List<String> {
        require(array.length() <= 50)
        return List(array.length()) { id(array.get(it) as? String ?: throw IllegalStateException("식별자 형식이 다릅니다.")) }
    }

    /**
     * The key set must match exactly, so a missing key and an unknown key fail alike.
     */
    private fun keys(value: JSONObject, expected: Set<String>) {
        require(value.keys().asSequence().toSet() == expected) {
            "지원하지 않는 복귀 운행 형식입니다. 원래 요청은 보존해 주세요."
        }
    }

    /**
     * Ids are between minimum and 128 characters and start with a letter or digit. For example,
     * "a.b" passes and ".ab" fails.
     */
    private fun id(value: String, minimum: Int = 1): String {
        require(value.length in minimum..128 && value.matches(Regex("[A-Za-z0-9][A-Za-z0-9._:-]*")))
        return value
    }

    private fun fieldId(json: JSONObject, key: String, minimum: Int = 1): String =
        text(json, key).also { id(it, minimum) }

    private fun text(json: JSONObject, key: String, max: Int = 128) =
        MobileCustodyJson.text(json, key, max)

    /**
     * The default maximum is 2^53 − 1, the largest integer a double holds exactly. The default
     * minimum of 1 rules out 0 unless a caller lowers it.
     */
    private fun number(json: JSONObject, key: String, min: Long = 1, max: Long = 9_007_199_254_740_991L) =
        MobileCustodyJson.number(json, key, min, max)

    private fun nullableNumber(json: JSONObject, key: String): Long? =
        if (json.isNull(key)) null else number(json, key)

    /**
     * Any JSON number is accepted, integers included, as long as it is finite and within the
     * inclusive range.
     */
    private fun finite(json: JSONObject, key: String, min: Double, max: Double): Double =
        (json.get(key) as? Number ?: throw IllegalStateException("복귀 위치 값 형식이 다릅니다.")).toDouble()
            .also {
                require(it.isFinite() && it in min..max)
            }

    private fun nullableFinite(json: JSONObject, key: String, min: Double, max: Double): Double? =
        if (json.isNull(key)) null else finite(json, key, min, max)

    /**
     * Only a real JSON boolean passes; the string "true" is rejected.
     */
    private fun boolean(json: JSONObject, key: String): Boolean =
        json.get(key) as? Boolean ?: throw IllegalStateException("복귀 운행 확인 값은 참 또는 거짓이어야 합니다.")

    /**
     * Returns null for a JSON null. A non-null value must be an object, or getJSONObject throws.
     */
    private fun nullableObject(json: JSONObject, key: String): JSONObject? =
        if (json.isNull(key)) null else json.getJSONObject(key)

    /**
     * Only schemaVersion 1 is accepted.
     */
    private fun version(json: JSONObject) {
        number(json, "schemaVersion", 1, 1)
    }
}
