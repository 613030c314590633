/*
 * Keeps an append-only JSON event log of journey plans, return commands, receipts and
 * cancellations, one entry per shipment scope, stored through the injected read and write
 * functions under an active key and a staged key. Each public call takes the shared lock, loads
 * and replays the log into a MobileJourneyJournalState, compares the request with what is already
 * stored, and then either returns the stored value or appends at most two events plus a new cache
 * list. The commit re-reduces and validates the new record, writes the staged copy, then writes
 * the active copy. A replay of a request that was already stored returns the stored value, and any
 * mismatch throws. While the two copies differ, every load fails until recoverInterruptedWrite
 * promotes a staged record that directly follows the active one.
 */
package com.dorvonor.carrier.data

import android.content.Context
import com.dorvonor.carrier.domain.DestinationConfig
import java.net.URI
import java.security.MessageDigest
import java.util.Collections
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/** Durably preserves identified outbound and return records below their reviewed origin. */
class MobileJourneyJournal(
    private val read: (String) -> String?,
    private val write: (String, String) -> Unit,
    private val beforeRecovery: () -> Unit = {},
) {
    /** Installer read-only check: true only for a fully verified unsettled identified record. */
    fun hasUnsettledForInstall(): Boolean = synchronized(lock) {
        // Runs load, so it throws instead of answering while an interrupted write leaves the two
        // stored copies different.
        load().state.entries.any { entry ->
            val returnSettled = entry.returnSession == null || entry.finishReceipt != null
            // Because && binds tighter than ||, the phase test only counts when no finish receipt
            // exists; a cached journey still in a return phase then marks the entry unsettled even
            // with no session recorded.
            entry.pending || !returnSettled ||
                entry.finishReceipt == null &&
                entry.journeyResponse?.phase in setOf(
                    MobileJourneyPhase.RETURN_REQUIRED,
                    MobileJourneyPhase.RETURNING,
                    MobileJourneyPhase.RETURN_ARRIVED,
                ) == true
        }
    }

    // Returns the replayed state of the active record; it fails the same way as every other reader
    // when the staged copy differs.
    fun state(): MobileJourneyJournalState = synchronized(lock) { load().state }

    fun findByScope(scope: CustodyDraftScope, principalId: String): MobileJourneyEntry? =
        synchronized(lock) {
            // Both inputs are validated before the search, so a malformed origin or identifier
            // throws rather than returning null.
            validateScope(scope)
            identifier(principalId)
            // Unlike matching, a stored entry for the same key but another scope or principal
            // yields null here instead of an error.
            load().state.entries.singleOrNull {
                it.scope == scope && it.principalId == principalId
            }
        }

    // The draft must survive a round trip through its own request body, so no field can differ
    // from what would later be replayed from the log.
    fun preparePlan(original: MobileJourneyPlanDraft): MobileJourneyPlanDraft = synchronized(lock) {
        require(
            MobileJourneyJson.restorePlanDraft(
                original.requestBody,
                original.scope,
                original.principalId,
                original.source,
            ) == original,
        )
        val before = load()
        val existing = matching(before.state, original.scope, original.principalId)
        // A stored draft makes this call a replay: the identical draft is returned, and any other
        // draft for the scope is rejected.
        if (existing?.planDraft != null) {
            return existing.planDraft.also {
                if (it != original) {
                    throw IllegalArgumentException(ORIGINAL)
                }
            }
        }
        // Once a plan is adopted, the entry is pending, or another entry already uses this command
        // id, no new plan draft may start.
        if (existing?.plan != null ||
            existing?.pending == true ||
            commandOwner(before.state, original.commandId) != null
        ) {
            throw IllegalArgumentException(ORIGINAL)
        }
        // For a scope not yet stored, this yields a SCOPE event, so the first call appends two
        // events (SCOPE then PLAN_DRAFT), which is the most commit allows.
        val anchor = anchor(before.state, original.scope, original.principalId)
        commit(
            before,
            anchor + event("PLAN_DRAFT", original.scope)
                .put("requestBody", original.requestBody)
                .put("source", original.source?.let { origin -> originValue(origin) } ?: JSONObject.NULL)
                .toString(),
            before.record.cache,
        )
        // The result is read back from the stored log, so the caller gets the draft exactly as the
        // reducer rebuilt it.
        return requireNotNull(findByScope(original.scope, original.principalId)?.planDraft)
    }

    fun savePlanReceipt(
        original: MobileJourneyPlanDraft,
        raw: String,
    ): MobileJourneyPlanReceipt = synchronized(lock) {
        // The raw receipt is parsed against the draft before anything is loaded, so an unrelated
        // receipt fails without touching storage.
        val receipt = MobileJourneyJson.receipt(raw, original)
        val before = load()
        val entry = requireNotNull(
            matching(before.state, original.scope, original.principalId),
        )
        // Only the exact draft that was prepared for this scope may receive a receipt.
        if (entry.planDraft != original) {
            throw IllegalArgumentException(ORIGINAL)
        }
        // A second save of an equivalent receipt (same command id and plan, raw text aside)
        // returns the first stored receipt unchanged.
        entry.planReceipt?.let {
            require(samePlanReceipt(it, receipt)) { ORIGINAL }
            return it
        }
        // The reducer sets the plan from this receipt; if a plan was already adopted, the
        // receipt's plan must match it apart from raw text.
        commit(
            before,
            listOf(
                event("PLAN_RECEIPT", original.scope)
                    .put("commandId", original.commandId)
                    .put("raw", raw)
                    .toString(),
            ),
            before.record.cache,
        )
        return requireNotNull(
            findByScope(original.scope, original.principalId)?.planReceipt,
        )
    }

    fun adoptPlan(response: MobileJourneyResponse): MobileJourneyEntry = synchronized(lock) {
        // The response must reparse to itself for this scope and principal, so a hand-built or
        // altered response object is refused.
        require(
            MobileJourneyJson.response(
                response.raw,
                response.scope,
                response.principalId,
            ) == response,
        )
        val before = load()
        val current = matching(before.state, response.scope, response.principalId)
        // A SCOPE event is added for a new scope; PLAN_ADOPTED is added only the first time a plan
        // appears, so later responses only refresh the cache.
        val additions = buildList {
            addAll(anchor(before.state, response.scope, response.principalId))
            if (current?.plan == null && response.plan != null) {
                add(
                    event("PLAN_ADOPTED", response.scope)
                        .put("raw", response.raw)
                        .toString(),
                )
            }
        }
        // The cached journeyRaw is always replaced; if neither events nor cache changed, commit
        // returns without writing.
        commit(
            before,
            additions,
            replacementCache(before.record.cache, response.scope) {
                it.put("journeyRaw", response.raw)
            },
        )
        return requireNotNull(findByScope(response.scope, response.principalId))
    }

    // Mirrors preparePlan for return commands: round-trip check, replay of a known command id,
    // otherwise one RETURN_DRAFT event.
    fun prepareReturn(original: MobileReturnCommandDraft): MobileReturnCommandDraft = synchronized(lock) {
        require(
            MobileReturnJson.restoreCommand(
                original.requestBody,
                original.action,
                original.context,
                original.expectedSession,
            ) == original,
        )
        val before = load()
        val entry = requireNotNull(
            matching(before.state, original.context.scope, original.context.principalId),
        )
        // Full equality, raw text included, ties the command to the exact plan stored for this
        // scope.
        require(entry.plan == original.context.plan) { ORIGINAL }
        val prepared = entry.returnAttempts.firstOrNull {
            it.draft.commandId == original.commandId
        }
        // A replay is accepted only before a cancellation was drafted for that attempt.
        if (prepared != null) {
            require(prepared.draft == original && prepared.cancellationDraft == null) { ORIGINAL }
            return prepared.draft
        }
        // No new return command while the entry is pending or already holds a finish receipt, and
        // command ids stay unique across all entries.
        if (entry.pending ||
            entry.finishReceipt != null ||
            commandOwner(before.state, original.commandId) != null
        ) {
            throw IllegalArgumentException(ORIGINAL)
        }
        commit(
            before,
            listOf(
                event("RETURN_DRAFT", entry.scope)
                    .put("action", original.action.name)
                    .put("receiveCommandId", original.context.outboundReceiveCommandId)
                    .put("requestBody", original.requestBody)
                    .toString(),
            ),
            before.record.cache,
        )
        // The reducer appends each RETURN_DRAFT to the end of returnAttempts, so the last attempt
        // is the one just stored.
        return requireNotNull(findByScope(entry.scope, entry.principalId)).returnAttempts.last().draft
    }

    fun saveReturnReceipt(
        original: MobileReturnCommandDraft,
        raw: String,
    ): MobileReturnCommandReceipt = synchronized(lock) {
        // Parsing against the draft rejects a receipt meant for another command before storage is
        // read.
        val receipt = MobileReturnJson.receipt(raw, original)
        val before = load()
        val entry = requireNotNull(
            matching(before.state, original.context.scope, original.context.principalId),
        )
        // requireNotNull fails when no attempt holds this command id.
        val prepared = requireNotNull(
            entry.returnAttempts.singleOrNull { it.draft.commandId == original.commandId },
        )
        // A receipt is refused once a cancellation draft exists for the attempt, since the log
        // then follows the cancellation path.
        require(prepared.draft == original && prepared.cancellationDraft == null) { ORIGINAL }
        // A repeated receipt must match the stored one apart from raw text, and the stored copy is
        // returned.
        prepared.receipt?.let { existing ->
            require(sameReturnReceipt(existing, receipt)) { ORIGINAL }
            return existing
        }
        commit(
            before,
            listOf(
                event("RETURN_RECEIPT", entry.scope)
                    .put("commandId", original.commandId)
                    .put("raw", raw)
                    .toString(),
            ),
            before.record.cache,
        )
        // The reducer stores the receipt on the attempt and adopts the receipt's session as the
        // entry's return session.
        return requireNotNull(
            findByScope(entry.scope, entry.principalId)?.returnAttempts
                ?.single { it.draft.commandId == original.commandId }
                ?.receipt,
        )
    }

    fun prepareReturnCancellation(original: MobileReturnCommandDraft): MobileReturnCancelDraft =
        synchronized(lock) {
            // The cancellation request is derived from the command draft alone, and its body is
            // what the log stores.
            val expectedRequest = MobileReturnCancellationJson.prepare(original)
            val before = load()
            val entry = requireNotNull(
                matching(before.state, original.context.scope, original.context.principalId),
            )
            // single throws when the command id is unknown.
            val prepared = entry.returnAttempts.single { it.draft.commandId == original.commandId }
            require(prepared.draft == original) { ORIGINAL }
            // Once a cancellation draft exists, it is returned as stored.
            prepared.cancellationDraft?.let { return it }
            // Only an attempt that is still pending and has no receipt can be cancelled.
            if (!prepared.pending || prepared.receipt != null) {
                throw IllegalArgumentException(ORIGINAL)
            }
            commit(
                before,
                listOf(
                    event("RETURN_CANCEL_DRAFT", entry.scope)
                        .put("commandId", original.commandId)
                        .put("requestBody", expectedRequest.requestBody)
                        .toString(),
                ),
                before.record.cache,
            )
            return requireNotNull(
                findByScope(entry.scope, entry.principalId)?.returnAttempts
                    ?.single { it.draft.commandId == original.commandId }
                    ?.cancellationDraft,
            )
        }

    fun saveReturnCancellation(
        original: MobileReturnCommandDraft,
        raw: String,
    ): MobileReturnCancelOutcome = synchronized(lock) {
        // The outcome is parsed against the command draft before storage is read.
        val outcome = MobileReturnCancellationJson.outcome(raw, original)
        val before = load()
        val entry = requireNotNull(
            matching(before.state, original.context.scope, original.context.principalId),
        )
        val prepared = entry.returnAttempts.single { it.draft.commandId == original.commandId }
        // An outcome is only taken after prepareReturnCancellation stored a cancellation draft.
        require(prepared.draft == original && prepared.cancellationDraft != null) { ORIGINAL }
        // A repeated outcome must match the stored one apart from raw texts, with any receipts
        // compared by sameReturnReceipt.
        prepared.cancellationOutcome?.let { stored ->
            require(sameCancellationOutcome(stored, outcome)) { ORIGINAL }
            return stored
        }
        // The reducer writes the outcome's receipt, if any, onto the attempt and may take the
        // session from it.
        commit(
            before,
            listOf(
                event("RETURN_CANCEL_OUTCOME", entry.scope)
                    .put("commandId", original.commandId)
                    .put("raw", raw)
                    .toString(),
            ),
            before.record.cache,
        )
        return requireNotNull(
            findByScope(entry.scope, entry.principalId)?.returnAttempts
                ?.single { it.draft.commandId == original.commandId }
                ?.cancellationOutcome,
        )
    }

    fun saveReturnState(response: MobileReturnRead): MobileJourneyEntry = synchronized(lock) {
        val before = load()
        val current = requireNotNull(
            matching(before.state, response.context.scope, response.context.principalId),
        )
        // The read must belong to the exact plan stored for this scope.
        require(current.plan == response.context.plan)
        // Before a session is recorded, the read is validated with a null owner; after that, with
        // the stored session.
        val expectedOwner = current.returnSession
        require(MobileReturnJson.read(response.raw, response.context, expectedOwner) == response)
        // A read that carries no return state changes nothing and returns the current entry.
        val state = response.state ?: return current
        // The first session seen is written as a RETURN_SESSION event, so it is part of the
        // replayed log and not only the cache.
        val sessionAddition = if (current.returnSession == null) {
            listOf(
                event("RETURN_SESSION", current.scope)
                    .put("receiveCommandId", response.context.outboundReceiveCommandId)
                    .put("raw", state.session.raw)
                    .toString(),
            )
        } else {
            emptyList()
        }
        // The snapshot takes the server time from the response envelope; the transition checks
        // require every time and counter in it never to go backwards.
        val snapshot = MobileJourneyReturnSnapshot(
            session = state.session,
            status = state.status,
            lastSequence = state.lastSequence,
            receivedEventCount = state.receivedEventCount,
            proof = state.proof,
            finishReceipt = state.finishReceipt,
            updatedAtEpochMs = state.updatedAtEpochMs,
            serverTimeEpochMs = response.serverTimeEpochMs,
        )
        // Only returnSnapshot changes in the cache item; the journeyRaw already cached for the
        // scope is kept because the existing object is edited.
        commit(
            before,
            sessionAddition,
            replacementCache(before.record.cache, current.scope) {
                it.put("returnSnapshot", snapshotValue(snapshot))
            },
        )
        return requireNotNull(findByScope(current.scope, current.principalId))
    }

    /** Completes an interrupted write when the staged record directly succeeds the active one. */
    fun recoverInterruptedWrite(): MobileJourneyJournalState = synchronized(lock) {
        // The hook runs before either key is read; encrypted() passes the store's
        // recoverInterruptedFiles here.
        beforeRecovery()
        val active = read(ACTIVE)
        val staged = read(STAGED)
        // A missing active copy counts as an empty record at revision 0, so a staged first record
        // must be revision 1 with previousHash "none".
        val before = active?.let(::decode) ?: emptyRecord()
        val after = staged?.let(::decode)
        // When both copies are equal, there is nothing to recover, and the state is simply loaded.
        if (active != staged) {
            // An active copy with no staged copy cannot be recovered.
            requireNotNull(staged) { INTERRUPTED }
            val next = requireNotNull(after) { INTERRUPTED }
            // Example: active revision 4 with 10 events is only succeeded by staged revision 5
            // whose first 10 events equal the active ones and whose total is 10 to 12.
            require(next.revision == before.revision + 1L) { ORIGINAL }
            // The staged record must name the digest of the exact active text it was built on.
            require(next.previousHash == active?.let(::digest).orEmpty().ifEmpty { "none" }) { ORIGINAL }
            require(next.events.take(before.events.size) == before.events) { ORIGINAL }
            // This matches commit's limit of two added events.
            require(next.events.size in before.events.size..(before.events.size + 2)) { ORIGINAL }
            // The promoted record must pass the same transition rules a normal commit checks.
            validateTransition(reduce(before), reduce(next))
            // Both keys are read again so that a change made during validation is not overwritten.
            check(read(ACTIVE) == active && read(STAGED) == staged) { ORIGINAL }
            persist(ACTIVE, staged)
        }
        return load().state
    }

    private fun load(): Loaded {
        val active = read(ACTIVE)
        val staged = read(STAGED)
        // decode verifies the checksum and replays the events, so a corrupt active copy throws
        // here.
        val record = active?.let(::decode) ?: emptyRecord()
        // The staged copy is decoded only to validate it; its value is not used.
        staged?.let(::decode)
        // Any difference between the copies blocks every read and write until
        // recoverInterruptedWrite resolves it.
        check(active == staged) { "중단된 운행 저장이 있습니다. 원문 복구를 먼저 확인해 주세요." }
        return Loaded(active, record, reduce(record))
    }

    private fun commit(before: Loaded, additions: List<String>, cache: List<String>) {
        // At most two events per commit, which keeps recovery's event-count rule valid.
        require(additions.size <= 2)
        // An unchanged cache with nothing to append skips the write, so replays never bump the
        // revision.
        if (additions.isEmpty() && cache == before.record.cache) return
        // Revision plus one and the digest of the previous active text form a chain that recovery
        // checks; an empty store chains to "none".
        val next = Record(
            before.record.revision + 1L,
            before.raw?.let(::digest).orEmpty().ifEmpty { "none" },
            before.record.events + additions,
            cache,
        )
        // The whole log is replayed, so an event that breaks any reducer rule never reaches
        // storage.
        val reduced = reduce(next)
        validateTransition(before.state, reduced)
        val raw = encode(next)
        // The encoded record alone must fit in MAX_BYTES before any reserve is counted.
        require(raw.toByteArray(Charsets.UTF_8).size <= MAX_BYTES) { CAPACITY }
        // Room kept free for receipts and cancellations still owed to pending requests.
        var receiptReserve = reduced.entries.count {
            it.planDraft != null && it.planReceipt == null
        } * RECEIPT_RESERVE.toLong()
        val returnAttempts = reduced.entries.flatMap { it.returnAttempts }
        var cancellationSlots = 0
        // Each pending attempt reserves a fixed 282,624 bytes; one with no cancellation draft also
        // reserves four times its cancellation body plus 2,048 bytes and one extra event slot.
        returnAttempts.filter(MobileReturnAttempt::pending).forEach { prepared ->
            receiptReserve += 282_624L
            if (prepared.cancellationDraft == null) {
                cancellationSlots += 1
                receiptReserve += (
                    MobileReturnCancellationJson.prepare(prepared.draft)
                        .requestBody.toByteArray(Charsets.UTF_8).size * 4L + 2048L
                    )
            }
        }
        // Example: one open plan draft and one pending attempt whose cancellation body is 500
        // bytes reserve 266,240 + 282,624 + 2,000 + 2,048 = 552,912 bytes and three event slots,
        // so the record may use 495,664 bytes and 253 events.
        require(
            raw.toByteArray(Charsets.UTF_8).size + receiptReserve <= MAX_BYTES &&
                next.events.size + (
                    reduced.entries.count {
                        it.planDraft != null && it.planReceipt == null
                    } + returnAttempts.count(MobileReturnAttempt::pending) +
                        cancellationSlots
                    ) <= MAX_EVENTS,
        ) { CAPACITY }
        // The encoded text must decode back to the same record before it is written.
        require(decode(raw) == next)
        // Both keys must still hold the text loaded at the start; otherwise another writer got in
        // between, and nothing is written.
        check(read(ACTIVE) == before.raw && read(STAGED) == before.raw) { ORIGINAL }
        // Staged is written first: if the process stops before the active write, the copies differ
        // and load refuses until recovery promotes the staged one.
        persist(STAGED, raw)
        persist(ACTIVE, raw)
    }

    private fun persist(key: String, raw: String) = write(key, raw).also {
        // Each write is read back, and a mismatch stops the commit before the next key is written.
        check(read(key) == raw) { "운행 원문 저장을 확인하지 못했습니다. 전송하지 마세요." }
    }

    private fun reduce(record: Record): MobileJourneyJournalState {
        // Insertion order follows the SCOPE events, so state entries keep the order in which
        // scopes were first stored.
        val entries = linkedMapOf<String, MobileJourneyEntry>()
        // Command ids are collected across all entries, so an id used in one scope can never
        // appear in another.
        val seen = linkedSetOf<String>()
        record.events.forEach { item ->
            val event = objectValue(item)
            val kind = text(event, "kind")
            // Keys are at most 64 characters, the length of a hex SHA-256 digest.
            val key = text(event, "key", 64)
            if (kind == "SCOPE") {
                event.keys("kind", "key", "scope", "principalId")
                val scope = scope(event.getJSONObject("scope"))
                val principal = identifier(text(event, "principalId"))
                // A SCOPE event must carry the digest of its own scope, must not repeat a key, and
                // may not push the count past MAX_ENTRIES.
                require(
                    key == this.key(scope) &&
                        entries.put(
                            key,
                            MobileJourneyEntry(
                                scope = scope,
                                principalId = principal,
                            ),
                        ) == null &&
                        entries.size <= MAX_ENTRIES,
                ) { ORIGINAL }
                return@forEach
            }
            // Every other event kind must follow the SCOPE event for its key.
            var updated = requireNotNull(entries[key]) { ORIGINAL }
            when (kind) {
                "PLAN_DRAFT" -> {
                    event.keys("kind", "key", "requestBody", "source")
                    val source = if (event.isNull("source")) {
                        null
                    } else {
                        // A stored source is validated by wrapping it in a minimal journey
                        // response.
                        origin(event.getJSONObject("source"), updated.scope)
                    }
                    val draft = MobileJourneyJson.restorePlanDraft(
                        event.getString("requestBody"),
                        updated.scope,
                        updated.principalId,
                        source,
                    )
                    // A plan draft is only accepted before any plan or draft and with a command id
                    // not seen before.
                    require(
                        updated.plan == null &&
                            updated.planDraft == null &&
                            seen.add(draft.commandId),
                    ) { ORIGINAL }
                    updated = updated.copy(planDraft = draft)
                }
                "PLAN_RECEIPT" -> {
                    event.keys("kind", "key", "commandId", "raw")
                    val draft = requireNotNull(updated.planDraft)
                    // The receipt must answer this draft's command id, and only one receipt per
                    // draft is allowed.
                    require(event.getString("commandId") == draft.commandId && updated.planReceipt == null)
                    val receipt = MobileJourneyJson.receipt(event.getString("raw"), draft)
                    // When the plan was already adopted from a response, the receipt's plan must
                    // equal it apart from raw text.
                    updated.plan?.let { require(samePlan(it, receipt.plan)) { ORIGINAL } }
                    updated = updated.copy(plan = receipt.plan, planReceipt = receipt)
                }
                "PLAN_ADOPTED" -> {
                    event.keys("kind", "key", "raw")
                    val plan = requireNotNull(
                        MobileJourneyJson.response(
                            event.getString("raw"),
                            updated.scope,
                            updated.principalId,
                        ).plan,
                    )
                    // Adoption is refused once the entry has a plan, including one set by
                    // PLAN_RECEIPT.
                    require(updated.plan == null)
                    // With a draft present, the adopted plan must carry the draft's command id,
                    // mode and source.
                    updated.planDraft?.let { draft ->
                        require(
                            plan.planCommandId == draft.commandId &&
                                plan.mode == draft.mode &&
                                plan.origin == draft.source,
                        ) { ORIGINAL }
                    }
                    // A plan's command id may only repeat when it is this entry's own draft.
                    require(!seen.contains(plan.planCommandId) || updated.planDraft?.commandId == plan.planCommandId)
                    seen += plan.planCommandId
                    updated = updated.copy(plan = plan)
                }
                "RETURN_DRAFT" -> {
                    event.keys("kind", "key", "action", "receiveCommandId", "requestBody")
                    // No new return command after the entry is pending or finished.
                    if (updated.pending || updated.finishReceipt != null) {
                        throw IllegalArgumentException(ORIGINAL)
                    }
                    val action = MobileReturnAction.valueOf(event.getString("action"))
                    val context = MobileReturnContext(
                        plan = requireNotNull(updated.plan),
                        principalId = updated.principalId,
                        outboundReceiveCommandId = event.getString("receiveCommandId"),
                    )
                    // START needs no session and no live START attempt; every other action needs
                    // the recorded session and is bound to it.
                    val session = when {
                        action == MobileReturnAction.START -> {
                            require(
                                updated.returnSession == null &&
                                    updated.returnAttempts.none { it.draft.action == action && !it.cancelled },
                            )
                            null
                        }
                        else -> requireNotNull(updated.returnSession)
                    }
                    val draft = MobileReturnJson.restoreCommand(
                        event.getString("requestBody"),
                        action,
                        context,
                        session,
                    )
                    // Each return command id is accepted once across the whole log.
                    require(seen.add(draft.commandId)) { ORIGINAL }
                    updated = updated.copy(
                        returnAttempts = frozen(
                            updated.returnAttempts +
                                MobileReturnAttempt(draft, receipt = null),
                        ),
                    )
                }
                "RETURN_CANCEL_DRAFT" -> {
                    event.keys("kind", "key", "commandId", "requestBody")
                    val commandId = event.getString("commandId")
                    // single throws when the command id has no attempt.
                    val prepared = updated.returnAttempts.single {
                        it.draft.commandId == commandId
                    }
                    // Cancellation is drafted at most once, and only for a pending attempt without
                    // a receipt.
                    require(
                        prepared.pending && prepared.receipt == null && prepared.cancellationDraft == null,
                    ) { ORIGINAL }
                    val cancellation = MobileReturnCancellationJson.restore(
                        event.getString("requestBody"),
                        prepared.draft,
                    )
                    updated = updated.copy(
                        returnAttempts = frozen(
                            updated.returnAttempts.map { attempt ->
                                if (attempt.draft.commandId == commandId) {
                                    attempt.copy(cancellationDraft = cancellation)
                                } else {
                                    attempt
                                }
                            },
                        ),
                    )
                }
                "RETURN_SESSION" -> {
                    event.keys("kind", "key", "receiveCommandId", "raw")
                    // A session is recorded at most once per entry.
                    require(updated.returnSession == null)
                    val context = MobileReturnContext(
                        plan = requireNotNull(updated.plan),
                        principalId = updated.principalId,
                        outboundReceiveCommandId = event.getString("receiveCommandId"),
                    )
                    val session = storedSession(event.getString("raw"), context)
                    // A session may not start from a START command that was cancelled.
                    require(
                        !updated.returnAttempts.any {
                            it.cancelled && it.draft.commandId == session.startCommandId
                        },
                    ) { ORIGINAL }
                    // If exactly one live START attempt exists, the session must match its session
                    // id, command id, context and requested start time.
                    updated.returnAttempts.singleOrNull {
                        it.draft.action == MobileReturnAction.START && !it.cancelled
                    }?.let {
                        require(
                            it.draft.sessionId == session.sessionId &&
                                it.draft.commandId == session.startCommandId &&
                                it.draft.context == context &&
                                JSONObject(it.draft.requestBody).getLong("startedAtEpochMs") ==
                                session.startedAtEpochMs,
                        )
                    }
                    updated = updated.copy(returnSession = session)
                }
                "RETURN_RECEIPT" -> {
                    event.keys("kind", "key", "commandId", "raw")
                    val commandId = event.getString("commandId")
                    val prepared = updated.returnAttempts.single {
                        it.draft.commandId == commandId
                    }
                    // A receipt is refused once a cancellation was drafted for the attempt.
                    require(prepared.pending && prepared.cancellationDraft == null)
                    val receipt = MobileReturnJson.receipt(event.getString("raw"), prepared.draft)
                    // A receipt may not introduce a different session; raw text is ignored in the
                    // comparison.
                    updated.returnSession?.let { require(sameSession(it, receipt.session)) }
                    updated = updated.copy(
                        returnSession = receipt.session,
                        returnAttempts = frozen(
                            updated.returnAttempts.map { attempt ->
                                if (attempt.draft.commandId == commandId) {
                                    attempt.copy(receipt = receipt)
                                } else {
                                    attempt
                                }
                            },
                        ),
                    )
                }
                "RETURN_CANCEL_OUTCOME" -> {
                    event.keys("kind", "key", "commandId", "raw")
                    val commandId = event.getString("commandId")
                    val prepared = updated.returnAttempts.single {
                        it.draft.commandId == commandId
                    }
                    // An outcome needs a cancellation draft and is taken once, only while the
                    // attempt is pending and has no receipt.
                    require(
                        prepared.pending && prepared.receipt == null &&
                            prepared.cancellationDraft != null &&
                            prepared.cancellationOutcome == null,
                    ) { ORIGINAL }
                    val outcome = MobileReturnCancellationJson.outcome(
                        event.getString("raw"),
                        prepared.draft,
                    )
                    // A receipt returned with the outcome must use the session already stored.
                    outcome.receipt?.let {
                        updated.returnSession?.let { session ->
                            require(sameSession(session, it.session)) { ORIGINAL }
                        }
                    }
                    // A START cancellation reported as CANCELLED is accepted only while no session
                    // has been recorded.
                    require(
                        outcome.status != MobileReturnCancelStatus.CANCELLED ||
                            prepared.draft.action != MobileReturnAction.START ||
                            updated.returnSession == null,
                    ) { ORIGINAL }
                    // The session comes from the outcome's receipt when it has one; otherwise the
                    // stored session is kept.
                    updated = updated.copy(
                        returnSession = outcome.receipt?.session ?: updated.returnSession,
                        returnAttempts = frozen(
                            updated.returnAttempts.map { attempt ->
                                if (attempt.draft.commandId == commandId) {
                                    attempt.copy(receipt = outcome.receipt, cancellationOutcome = outcome)
                                } else {
                                    attempt
                                }
                            },
                        ),
                    )
                }
                else -> error("지원하지 않는 운행 보관 기록입니다.")
            }
            entries[key] = updated
        }
        val cacheKeys = linkedSetOf<String>()
        // Cache items are applied after all events, so they are checked against the fully replayed
        // entries.
        record.cache.forEach { item ->
            val value = objectValue(item)
            value.keys("key", "journeyRaw", "returnSnapshot")
            val key = text(value, "key", 64)
            // Each key may appear once in the cache, and the entry for it must exist.
            require(cacheKeys.add(key))
            var updated = requireNotNull(entries[key])
            if (!value.isNull("journeyRaw")) {
                val response = MobileJourneyJson.response(
                    value.getString("journeyRaw"),
                    updated.scope,
                    updated.principalId,
                )
                val expectedPlan = updated.plan
                val observedPlan = response.plan
                // Example: for a plan planned at 1000, a response without a plan is accepted when
                // observed at 900 and refused at 1100; a response with a plan must equal the
                // stored one apart from raw text.
                require(
                    when {
                        observedPlan == null -> {
                            expectedPlan == null ||
                                response.observedAtEpochMs <= expectedPlan.plannedAtEpochMs
                        }
                        expectedPlan == null -> false
                        else -> samePlan(observedPlan, expectedPlan)
                    },
                ) { ORIGINAL }
                // After a session exists, the response must name the session's receive command, or
                // none if observed no later than the session start, and any return progress must
                // belong to that session.
                updated.returnSession?.let { session ->
                    require(
                        (
                            response.outboundReceiveCommandId ==
                                session.context.outboundReceiveCommandId ||
                                response.outboundReceiveCommandId == null &&
                                response.observedAtEpochMs <= session.startedAtEpochMs
                            ) &&
                            response.returnProgress?.let { progress ->
                                progress.sessionId == session.sessionId
                            } != false,
                    )
                }
                updated = updated.copy(journeyResponse = response)
            }
            // A snapshot can only be stored once a session exists, because it is rebuilt against
            // that session.
            if (!value.isNull("returnSnapshot")) {
                updated = updated.copy(
                    returnSnapshot = snapshot(
                        value.getJSONObject("returnSnapshot"),
                        requireNotNull(updated.returnSession),
                    ),
                )
            }
            // This runs inside the cache loop, after both cached values are applied to the entry:
            // a cancelled attempt may not be the one behind the snapshot's proof or the finish
            // receipt.
            updated.returnAttempts.forEach { attempt ->
                if (attempt.cancelled) {
                    val customerProof = updated.returnSnapshot?.proof?.verificationId == attempt.draft.commandId
                    val shipperReceipt = updated.finishReceipt?.commandId == attempt.draft.commandId
                    require(!customerProof && !shipperReceipt) { ORIGINAL }
                }
            }
            entries[key] = updated
        }
        // Entries are copied into an unmodifiable list before being handed out.
        return MobileJourneyJournalState(frozen(entries.values.toList()))
    }

    private fun validateTransition(
        before: MobileJourneyJournalState,
        after: MobileJourneyJournalState,
    ) {
        // Only entries that existed before are checked: each must still exist for the same scope
        // and principal, so entries are never removed.
        before.entries.forEach { previous ->
            val next = requireNotNull(
                matching(after, previous.scope, previous.principalId),
            )
            // A stored plan must remain, equal apart from raw text.
            previous.plan?.let {
                require(next.plan?.let { observed -> samePlan(it, observed) } == true) { ORIGINAL }
            }
            // A cached response can be replaced but not removed: observation time never decreases,
            // a plan once seen stays, and the receive command id, progress session, completed
            // progress and COMPLETED phase are fixed once set.
            previous.journeyResponse?.let {
                val observed = requireNotNull(next.journeyResponse)
                require(observed.observedAtEpochMs >= it.observedAtEpochMs)
                if (previous.plan != null && observed != it) {
                    require(observed.plan != null) { ORIGINAL }
                }
                it.outboundReceiveCommandId?.let { commandId ->
                    require(observed.outboundReceiveCommandId == commandId)
                }
                it.returnProgress?.let { progress ->
                    require(observed.returnProgress?.sessionId == progress.sessionId)
                    if (progress.status == "COMPLETED") {
                        require(observed.returnProgress == progress)
                    }
                }
                if (it.phase == MobileJourneyPhase.COMPLETED) {
                    require(observed.phase == MobileJourneyPhase.COMPLETED)
                }
            }
            // A cached snapshot keeps its session, never moves times or counters backwards, and
            // keeps a finish receipt once one is stored.
            previous.returnSnapshot?.let { previousSnapshot ->
                val observed = requireNotNull(next.returnSnapshot)
                require(
                    sameSession(previousSnapshot.session, observed.session) &&
                        observed.serverTimeEpochMs >= previousSnapshot.serverTimeEpochMs &&
                        observed.updatedAtEpochMs >= previousSnapshot.updatedAtEpochMs &&
                        observed.lastSequence >= previousSnapshot.lastSequence &&
                        observed.receivedEventCount >= previousSnapshot.receivedEventCount,
                )
                previousSnapshot.finishReceipt?.let { receipt ->
                    require(
                        observed.finishReceipt?.let { stored ->
                            sameReturnReceipt(receipt, stored)
                        } == true,
                    )
                }
            }
        }
    }

    private fun anchor(
        state: MobileJourneyJournalState,
        scope: CustodyDraftScope,
        principal: String,
    ): List<String> {
        // An existing entry needs no anchor, so the call returns an empty list.
        if (matching(state, scope, principal) != null) return emptyList()
        // A new scope is only allowed while fewer than MAX_ENTRIES entries exist.
        require(state.entries.size < MAX_ENTRIES) { CAPACITY }
        identifier(principal)
        return listOf(
            event("SCOPE", scope).put("scope", scopeValue(scope)).put("principalId", principal).toString(),
        )
    }

    private fun matching(
        state: MobileJourneyJournalState,
        scope: CustodyDraftScope,
        principal: String,
    ): MobileJourneyEntry? {
        validateScope(scope)
        identifier(principal)
        // The lookup uses the key digest; a stored entry with the same key but another scope or
        // principal throws instead of being treated as absent.
        val entry = state.entries.singleOrNull { key(it.scope) == key(scope) }
            ?: return null
        require(entry.scope == scope && entry.principalId == principal) { ORIGINAL }
        return entry
    }

    // Searches every entry's plan draft, adopted plan and return commands; cancellation drafts are
    // not included.
    private fun commandOwner(
        state: MobileJourneyJournalState,
        command: String,
    ): MobileJourneyEntry? = state.entries.firstOrNull { entry ->
        entry.planDraft?.commandId == command ||
            entry.plan?.planCommandId == command ||
            entry.returnAttempts.any { it.draft.commandId == command }
    }

    private fun replacementCache(
        cache: List<String>,
        scope: CustodyDraftScope,
        change: (JSONObject) -> Unit,
    ): List<String> {
        val target = key(scope)
        // The cache item for the scope is found by its key field.
        val existing = cache.singleOrNull { JSONObject(it).getString("key") == target }
        // The elvis operator applies to the whole chain, so a fresh item with both values null is
        // built only when none exists.
        val value = existing?.let(::JSONObject) ?: JSONObject()
            .put("key", target)
            .put("journeyRaw", JSONObject.NULL)
            .put("returnSnapshot", JSONObject.NULL)
        change(value)
        // An existing item is replaced in place, keeping the list order; a new one is appended at
        // the end.
        return cache
            .let { current ->
                if (existing == null) {
                    current + value.toString()
                } else {
                    current.map { item ->
                        if (item == existing) value.toString() else item
                    }
                }
            }
    }

    private fun event(kind: String, scope: CustodyDraftScope) =
        JSONObject().put("kind", kind).put("key", key(scope))

    // Only these four fields form the key, so two scopes that differ only in other fields share a
    // key, and matching rejects the second; the NUL separator keeps adjacent fields from running
    // together unless a field itself contains NUL.
    private fun key(scope: CustodyDraftScope) = digest(
        listOf(
            scope.serverOrigin,
            scope.organizationId,
            scope.authorityId,
            scope.shipmentId,
        ).joinToString("\u0000"),
    )

    // Writes the nested form that MobileCustodyJson.scope reads back; uom is always stored as "EA"
    // and the session block uses snake_case names.
    private fun scopeValue(scope: CustodyDraftScope) = JSONObject()
        .put("serverOrigin", scope.serverOrigin)
        .put(
            "binding",
            JSONObject()
                .put("organizationId", scope.organizationId)
                .put("authorityId", scope.authorityId)
                .put("shipmentId", scope.shipmentId)
                .put("sourcePositionId", scope.sourcePositionId)
                .put("destinationPositionId", scope.destinationPositionId)
                .put("destinationFingerprint", scope.destinationFingerprint)
                .put("sku", scope.sku)
                .put("uom", "EA")
                .put(
                    "session",
                    JSONObject()
                        .put("organization_id", scope.organizationId)
                        .put("trip_id", scope.tripId)
                        .put("session_id", scope.sessionId)
                        .put("device_id", scope.deviceId)
                        .put("started_at_epoch_ms", scope.startedAtEpochMillis)
                        .put("destination", destinationValue(scope.destination))
                        .put(
                            "cargo",
                            JSONObject()
                                .put("description", scope.cargo.description)
                                .put("quantity", scope.cargo.quantity ?: JSONObject.NULL)
                                .put("unit", scope.cargo.unit ?: JSONObject.NULL),
                        ),
                ),
        )

    private fun scope(value: JSONObject): CustodyDraftScope {
        // Exact key sets are required at every level, so an extra or missing field fails the
        // replay.
        value.keys("serverOrigin", "binding")
        val binding = value.getJSONObject("binding")
        binding.keys(
            "organizationId",
            "authorityId",
            "shipmentId",
            "sourcePositionId",
            "destinationPositionId",
            "destinationFingerprint",
            "sku",
            "uom",
            "session",
        )
        val session = binding.getJSONObject("session")
        session.keys(
            "organization_id",
            "trip_id",
            "session_id",
            "device_id",
            "started_at_epoch_ms",
            "destination",
            "cargo",
        )
        session.getJSONObject("destination").keys(
            "label",
            "latitude",
            "longitude",
            "radius_m",
        )
        session.getJSONObject("cargo").keys("description", "quantity", "unit")
        // The scope is rebuilt through the same parser used elsewhere, with the authority's server
        // time fixed at 1.
        val kernel = MobileCustodyJson.scope(
            value = binding,
            origin = value.getString("serverOrigin"),
            authority = MobileAuthority(
                organizationId = text(binding, "organizationId"),
                authorityId = text(binding, "authorityId"),
                serverNow = 1L,
            ),
            deviceId = text(session, "device_id"),
        )
        validateScope(kernel)
        return kernel
    }

    // Accepts only a bare canonical origin, with scheme and host only: no user info, path, query,
    // fragment or trailing slash.
    private fun validateScope(scope: CustodyDraftScope) {
        val origin = URI(scope.serverOrigin)
        require(
            origin.scheme in setOf("https", "http") &&
                origin.host != null &&
                origin.rawUserInfo == null &&
                origin.rawQuery == null &&
                origin.rawFragment == null &&
                origin.rawPath.isNullOrEmpty() &&
                origin.toASCIIString() == scope.serverOrigin &&
                !scope.serverOrigin.endsWith('/'),
        )
        require(
            origin.scheme == "https" ||
                origin.host in setOf("127.0.0.1", "localhost", "10.0.2.2"),
        )
        // Serializing and reparsing must return an equal scope, so scopeValue carries every field
        // the scope has.
        val normalized = MobileCustodyJson.scope(
            value = scopeValue(scope).getJSONObject("binding"),
            origin = scope.serverOrigin,
            authority = MobileAuthority(scope.organizationId, scope.authorityId, 1L),
            deviceId = scope.deviceId,
        )
        require(normalized == scope)
    }

    private fun originValue(origin: MobileJourneyOrigin) = JSONObject()
        .put("positionId", origin.positionId)
        .put("destination", destinationValue(origin.destination))
        .put("destinationFingerprint", origin.destinationFingerprint)

    private fun destinationValue(destination: DestinationConfig) = JSONObject()
        .put("label", destination.label)
        .put("latitude", destination.latitude)
        .put("longitude", destination.longitude)
        .put("radius_m", destination.radiusMeters)

    private fun origin(value: JSONObject, scope: CustodyDraftScope): MobileJourneyOrigin {
        // The stored source is placed in a minimal UNPLANNED response so that
        // MobileJourneyJson.response applies its usual source validation.
        val response = JSONObject()
            .put("schemaVersion", 1)
            .put("organizationId", scope.organizationId)
            .put("authorityId", scope.authorityId)
            .put("shipmentId", scope.shipmentId)
            .put("plan", JSONObject.NULL)
            .put("source", value)
            .put("phase", "UNPLANNED")
            .put("outboundReceiveCommandId", JSONObject.NULL)
            .put("observedAtEpochMs", 1)
            .put("returnTrackingSupported", false)
            .toString()
        // The parsed source of that response is returned; a null source fails here.
        return requireNotNull(
            MobileJourneyJson.response(response, scope, "stored-origin-validation").source,
        )
    }

    private fun storedSession(
        raw: String,
        context: MobileReturnContext,
    ): MobileReturnSession {
        // The session is rebuilt from its stored raw text and bound to the context taken from the
        // event.
        val value = objectValue(raw)
        val owner = value.getJSONObject("owner")
        val session = MobileReturnSession(
            context = context,
            sessionId = text(value, "sessionId"),
            owner = MobileJourneyOwner(
                principalId = text(owner, "principalId"),
                deviceId = text(owner, "deviceId"),
                actorSessionId = text(owner, "actorSessionId"),
            ),
            startedAtEpochMs = number(value, "startedAtEpochMs"),
            startCommandId = text(value, "startCommandId"),
            raw = raw,
        )
        // Validation is delegated to MobileReturnJson.validateSession, so stored sessions follow
        // the same rules as ones read from the server.
        MobileReturnJson.validateSession(session)
        return session
    }

    private fun proofValue(proof: MobileReturnProof) = JSONObject()
        .put("proofId", proof.proofId)
        .put("verificationId", proof.verificationId)
        .put("terminalId", proof.terminalId)
        .put("stationId", proof.stationId)
        .put("destinationFingerprint", proof.destinationFingerprint)
        .put("verifiedAtEpochMs", proof.verifiedAtEpochMs)
        .put("expiresAtEpochMs", proof.expiresAtEpochMs)

    // Field names must match exactly; identifiers are checked by identifier().
    private fun proof(
        value: JSONObject,
        session: MobileReturnSession,
    ): MobileReturnProof {
        value.keys(
            "proofId",
            "verificationId",
            "terminalId",
            "stationId",
            "destinationFingerprint",
            "verifiedAtEpochMs",
            "expiresAtEpochMs",
        )
        val verifiedAtEpochMs = number(value, "verifiedAtEpochMs")
        val expiresAtEpochMs = number(value, "expiresAtEpochMs")
        // Example: a proof verified at 1,000,000 ms must expire at exactly 2,800,000 ms (thirty
        // minutes later), be no earlier than the session start and carry the plan origin's
        // destination fingerprint.
        require(
            verifiedAtEpochMs >= session.startedAtEpochMs &&
                expiresAtEpochMs == verifiedAtEpochMs + 30L * 60L * 1_000L &&
                text(value, "destinationFingerprint") == session.context.plan.origin?.destinationFingerprint,
        )
        return MobileReturnProof(
            proofId = identifier(text(value, "proofId")),
            verificationId = identifier(text(value, "verificationId")),
            terminalId = identifier(text(value, "terminalId")),
            stationId = identifier(text(value, "stationId")),
            destinationFingerprint = text(value, "destinationFingerprint"),
            verifiedAtEpochMs = verifiedAtEpochMs,
            expiresAtEpochMs = expiresAtEpochMs,
        )
    }

    // The session is not stored in the snapshot; snapshot() takes it from the entry when reading
    // back.
    private fun snapshotValue(snapshot: MobileJourneyReturnSnapshot) = JSONObject()
        .put("status", snapshot.status.name)
        .put("lastSequence", snapshot.lastSequence)
        .put("receivedEventCount", snapshot.receivedEventCount)
        .put("proof", snapshot.proof?.let(::proofValue) ?: JSONObject.NULL)
        .put("finishReceipt", snapshot.finishReceipt?.raw ?: JSONObject.NULL)
        .put("updatedAtEpochMs", snapshot.updatedAtEpochMs)
        .put("serverTimeEpochMs", snapshot.serverTimeEpochMs)

    private fun snapshot(
        value: JSONObject,
        session: MobileReturnSession,
    ): MobileJourneyReturnSnapshot {
        value.keys(
            "status",
            "lastSequence",
            "receivedEventCount",
            "proof",
            "finishReceipt",
            "updatedAtEpochMs",
            "serverTimeEpochMs",
        )
        val status = MobileReturnStatus.valueOf(text(value, "status"))
        // The counters may be zero, while other numbers read through number() must be at least 1
        // by default.
        val lastSequence = number(value, "lastSequence", minimum = 0L)
        val receivedEventCount = number(value, "receivedEventCount", minimum = 0L)
        // The received event count can never exceed the last sequence number.
        require(receivedEventCount <= lastSequence)
        val proof = if (value.isNull("proof")) {
            null
        } else {
            proof(value.getJSONObject("proof"), session)
        }
        val finishReceipt = if (value.isNull("finishReceipt")) {
            null
        } else {
            observedFinish(value.getString("finishReceipt"), session)
        }
        // The status is COMPLETED exactly when a finish receipt is present.
        require((status == MobileReturnStatus.COMPLETED) == (finishReceipt != null))
        val updatedAtEpochMs = number(value, "updatedAtEpochMs")
        val serverTimeEpochMs = number(value, "serverTimeEpochMs")
        // Update time may not be later than server time, and proof and finish times may not be
        // later than the update time.
        require(updatedAtEpochMs <= serverTimeEpochMs)
        proof?.let { require(it.verifiedAtEpochMs <= updatedAtEpochMs) }
        finishReceipt?.let {
            require(it.finishedAtEpochMs!! <= updatedAtEpochMs)
            // With both present, the snapshot's proof must be the one inside the finish receipt.
            proof?.let { observed -> require(observed == it.proof) }
        }
        return MobileJourneyReturnSnapshot(
            session = session,
            status = status,
            lastSequence = lastSequence,
            receivedEventCount = receivedEventCount,
            proof = proof,
            finishReceipt = finishReceipt,
            updatedAtEpochMs = updatedAtEpochMs,
            serverTimeEpochMs = serverTimeEpochMs,
        )
    }

    private fun observedFinish(
        raw: String,
        session: MobileReturnSession,
    ): MobileReturnCommandReceipt {
        val value = objectValue(raw)
        val proof = proof(value.getJSONObject("proof"), session)
        // A FINISH command draft is rebuilt from the receipt's own fields so that
        // MobileReturnJson.receipt can check the raw receipt against it.
        val draft = MobileReturnJson.restoreCommand(
            raw = JSONObject()
                .put("expectedOrganizationId", session.context.scope.organizationId)
                .put("expectedAuthorityId", session.context.scope.authorityId)
                .put("shipmentId", session.context.scope.shipmentId)
                .put("journeyId", session.context.plan.journeyId)
                .put("sessionId", session.sessionId)
                .put("commandId", text(value, "commandId"))
                .put("proofId", proof.proofId)
                .put("confirmedAtEpochMs", number(value, "finishedAtEpochMs"))
                .toString(),
            action = MobileReturnAction.FINISH,
            context = session.context,
            expectedSession = session,
        )
        return MobileReturnJson.receipt(raw, draft)
    }

    private fun encode(record: Record): String {
        // The body is serialized once and its exact text is hashed, so the checksum depends on
        // that string and not on reparsed JSON.
        val body = JSONObject()
            .put("version", 2)
            .put("schemaVersion", 1)
            .put("revision", record.revision)
            .put("previousHash", record.previousHash)
            .put("events", JSONArray(record.events.map(::JSONObject)))
            .put("cache", JSONArray(record.cache.map(::JSONObject)))
            .toString()
        // The envelope holds the body as a string beside its SHA-256 hex digest.
        return JSONObject().put("body", body).put("sha256", digest(body)).toString()
    }

    private fun decode(raw: String): Record {
        require(raw.toByteArray(Charsets.UTF_8).size <= MAX_BYTES) { CAPACITY }
        val envelope = objectValue(raw)
        envelope.keys("body", "sha256")
        val body = envelope.getString("body")
        // The checksum is checked against the stored body text before the body is parsed.
        require(text(envelope, "sha256", 64) == digest(body)) { ORIGINAL }
        val root = objectValue(body)
        root.keys("version", "schemaVersion", "revision", "previousHash", "events", "cache")
        // Only version 2 with schema version 1 is read.
        require(
            number(root, "version") == 2L &&
                number(root, "schemaVersion") == 1L,
        )
        val previous = text(root, "previousHash", 64)
        // previousHash is either "none" or 64 lowercase hex digits, the form digest() produces.
        require(previous == "none" || Regex("[a-f0-9]{64}").matches(previous))
        val record = Record(
            revision = number(root, "revision"),
            previousHash = previous,
            events = root.stringArray(
                key = "events",
                maximum = MAX_EVENTS,
            ),
            cache = root.stringArray(key = "cache", maximum = MAX_ENTRIES),
        )
        // The record is replayed here only to validate it; the result is discarded, and load
        // replays again.
        reduce(record)
        return record
    }

    private fun JSONObject.stringArray(key: String, maximum: Int): List<String> {
        val array = getJSONArray(key)
        require(array.length() <= maximum)
        // Every element must be a JSON object and is kept as its reserialized text.
        return List(array.length()) { array.getJSONObject(it).toString() }
    }

    private fun objectValue(raw: String): JSONObject {
        require(raw.toByteArray(Charsets.UTF_8).size <= MAX_BYTES)
        val tokener = JSONTokener(raw)
        val value = (tokener.nextValue() as? JSONObject)
            ?: error(ORIGINAL)
        // JSONTokener.nextClean returns a NUL char at end of input, so any text after the object
        // is rejected.
        require(tokener.nextClean() == '\u0000')
        return value
    }

    // These helpers compare values with raw texts blanked, so the same content in different text
    // counts as equal.
    private fun samePlan(left: MobileJourneyPlan, right: MobileJourneyPlan) =
        left.copy(raw = "") == right.copy(raw = "")

    private fun sameSession(
        left: MobileReturnSession,
        right: MobileReturnSession,
    ) = left.copy(raw = "") == right.copy(raw = "")

    private fun sameReturnReceipt(
        left: MobileReturnCommandReceipt,
        right: MobileReturnCommandReceipt,
    ) = left.copy(
        session = left.session.copy(raw = ""),
        raw = "",
    ) == right.copy(
        session = right.session.copy(raw = ""),
        raw = "",
    )

    private fun samePlanReceipt(
        left: MobileJourneyPlanReceipt,
        right: MobileJourneyPlanReceipt,
    ) = left.commandId == right.commandId && samePlan(left.plan, right.plan)

    // Outcomes match when all fields except raw texts and receipt agree and both receipts are
    // absent, or both present and equal under sameReturnReceipt.
    private fun sameCancellationOutcome(
        left: MobileReturnCancelOutcome,
        right: MobileReturnCancelOutcome,
    ) = left.copy(
        receipt = null,
        cancellation = left.cancellation?.copy(raw = ""),
        raw = "",
    ) == right.copy(
        receipt = null,
        cancellation = right.cancellation?.copy(raw = ""),
        raw = "",
    ) && when (val leftReceipt = left.receipt) {
        null -> right.receipt == null
        else -> right.receipt?.let { rightReceipt ->
            sameReturnReceipt(leftReceipt, rightReceipt)
        } == true
    }

    // Requires the exact key set: no missing and no extra keys.
    private fun JSONObject.keys(vararg expected: String) = require(
        keys().asSequence().toSet() == expected.toSet(),
    ) { ORIGINAL }

    private fun text(source: JSONObject, key: String, max: Int = 128) = MobileCustodyJson
        .text(source, key, max)

    // Without an explicit minimum, numbers must be at least 1.
    private fun number(source: JSONObject, key: String, minimum: Long = 1L) = MobileCustodyJson
        .number(source, key, minimum)

    private fun identifier(value: String) = value.also {
        // Example: "trip-01:a" passes; "-x", an empty string or 129 characters fail.
        require(it.length in 1..128 && it.matches(Regex("[A-Za-z0-9][A-Za-z0-9._:-]*")))
    }

    // Copies the list before wrapping it, so later changes to the source do not show through.
    private fun <T> frozen(value: List<T>) = Collections.unmodifiableList(value.toList())

    // The start of every chain: revision 0 with no events or cache, so the first commit writes
    // revision 1.
    private fun emptyRecord() = Record(0L, "none", emptyList(), emptyList())

    // raw is the active text as read and is used both for the next previousHash and for the
    // unchanged-storage check.
    private data class Loaded(
        val raw: String?,
        val record: Record,
        val state: MobileJourneyJournalState,
    )

    // events and cache hold each item's JSON text; reduce parses them.
    private data class Record(
        val revision: Long,
        val previousHash: String,
        val events: List<String>,
        val cache: List<String>,
    )

    companion object {
        const val MAX_BYTES = 1_048_576
        private const val MAX_ENTRIES = 20
        private const val MAX_EVENTS = 256
        private const val RECEIPT_RESERVE = 266_240
        const val ACTIVE = "mobile_journey_v1_active"
        const val STAGED = "mobile_journey_v1_staged"
        private const val CAPACITY =
            "운행 보관 한도에 도달했습니다. 미확정 요청과 영수증은 삭제하지 않았습니다."
        private const val ORIGINAL =
            "원래 운행 요청과 다른 기록입니다. 원본을 보존해 주세요."
        private const val INTERRUPTED =
            "중단된 운행 저장이 있습니다. 원문 복구를 먼저 확인해 주세요."
        // Lives in the companion object, so every journal instance in the process shares one lock,
        // including those made by the install checks.
        private val lock = Any()

        // Hex encoding gives a 64-character lowercase string, matching the 64-character limits and
        // the previousHash pattern.
        private fun digest(input: String) = MessageDigest.getInstance("SHA-256")
            .digest(input.toByteArray())
            .joinToString("") { "%02x".format(it) }

        fun encrypted(context: Context): MobileJourneyJournal {
            // Reads, writes and the recovery hook all go to the same encrypted store.
            val store = EncryptedCustodyRecordStore(context)
            return MobileJourneyJournal(store::read, store::write, store::recoverInterruptedFiles)
        }

        /** Reads the stored records without writing and fails if the files changed meanwhile. */
        fun inspectForInstall(context: Context): Boolean {
            // The journal is given a write function that always throws, so a call path that tries
            // to write fails instead of changing the files.
            val store = EncryptedCustodyRecordStore(context)
            val files = store.inspectFilesForInstall()
            val result = MobileJourneyJournal(
                store::read,
                { _, _ -> error("설치 검사는 기록을 변경하지 않습니다.") },
            ).hasUnsettledForInstall()
            // The store is inspected before and after reading; any difference fails instead of
            // returning a result.
            check(store.inspectFilesForInstall() == files) { ORIGINAL }
            return result
        }

        fun inspectStateForInstall(context: Context): MobileJourneyJournalState {
            val store = EncryptedCustodyRecordStore(context)
            val files = store.inspectFilesForInstall()
            // Same read-only setup as inspectForInstall, returning the full replayed state instead
            // of a single flag.
            val result = MobileJourneyJournal(
                store::read,
                { _, _ -> error("설치 검사는 기록을 변경하지 않습니다.") },
            ).state()
            check(store.inspectFilesForInstall() == files) { ORIGINAL }
            return result
        }
    }
}
