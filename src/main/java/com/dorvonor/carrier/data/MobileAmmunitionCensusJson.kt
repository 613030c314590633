/*
 * Parses and checks server JSON about ammunition census sessions, builds census command requests,
 * and checks the server's receipts for those requests, throwing on any value that breaks a rule.
 * Read responses go through verified, which gets a root from
 * MobileAmmunitionHistoryJson.scopedRoot, then labels and verifiedCensus, which calls census for
 * each session summary and unit for each work unit. Command builders (start, capture, end) call
 * draft, which wraps the body in an envelope and passes it to restore, so a freshly built request
 * is checked by the same code as a restored one. closure and restoreClosure do the same for a
 * not-accepted closure of an existing draft, and receipt checks a response against the draft and,
 * when needed, the closure. Errors surface as IllegalArgumentException from require or as
 * JSONException from org.json getters on missing or mistyped keys.
 */
package com.dorvonor.carrier.data

import java.util.UUID
import kotlin.math.abs
import org.json.JSONObject

internal object MobileAmmunitionCensusJson {
    /**
     * Default upper bound for number(); originalDifference uses its negation as the lower bound,
     * so that field has a symmetric range.
     */
    private const val SAFE = 9007199254740991L
    /**
     * Command paths allowed in a request's original block; restore rejects any other path.
     */
    private val paths = setOf("census-start", "census-capture", "census-end")
    /**
     * Status values a census summary may carry; census() rejects any other.
     */
    private val states = setOf("CAPTURING", "COUNTING", "READY_TO_CLOSE", "COMPLETE", "ABORTED")

    /**
     * Key names of the object as a set, so callers can require an exact key set: any missing or
     * extra key makes the equality fail.
     */
    private fun keys(value: JSONObject): Set<String> = value.keys().asSequence().toSet()
    /**
     * Throws JSONException if the key is absent, and fails unless the value is a non-blank String
     * with no leading or trailing whitespace, no ISO control characters and at most max
     * characters; for example " A" fails because its trimmed form differs.
     */
    private fun JSONObject.text(key: String, max: Int = 200): String {
        val value = get(key)
        require(
            value is String &&
                value.isNotBlank() &&
                value == value.trim() &&
                value.length <= max &&
                value.none { Character.isISOControl(it) },
        )
        return value
    }

    // Accepts only finite, integral numbers within [min, max].
    private fun JSONObject.number(
        key: String,
        max: Long = SAFE,
        min: Long = 0,
    ): Long {
        val value = get(key)
        // The abs check rejects infinities, and the round trip through toLong rejects NaN and
        // fractions: 2.5 becomes 2, and 2.0 != 2.5. A value of 3.0 passes as 3, while the string
        // "3" fails because it is not a Number.
        require(
            value is Number &&
                abs(value.toDouble()) <= Double.MAX_VALUE &&
                value.toDouble() == value.toLong().toDouble() &&
                value.toLong() in min..max,
        )
        return value.toLong()
    }

    /**
     * Requires an actual JSON boolean before reading it, because optBoolean alone would also turn
     * the string "true" into true.
     */
    private fun JSONObject.flag(key: String): Boolean {
        require(get(key) is Boolean)
        return optBoolean(key)
    }

    /**
     * Only the canonical form passes: UUID.fromString accepts some shortened or uppercase
     * spellings, but its toString gives lowercase, zero-padded 36-character text, so those
     * spellings fail the equality.
     */
    private fun JSONObject.uuid(key: String): String {
        val value = text(key, 128)
        require(UUID.fromString(value).toString() == value)
        return value
    }

    /**
     * Accepts 1 to 96 characters that start with a letter or digit, followed only by letters,
     * digits, '.', '_', ':' or '-'.
     */
    private fun JSONObject.id(key: String): String {
        val value = text(key, 96)
        require(Regex("[A-Za-z0-9][A-Za-z0-9._:-]{0,95}").matches(value))
        return value
    }

    /**
     * Fails when the array holds more than max entries, and fails on any entry that is not an
     * object.
     */
    private fun JSONObject.rows(key: String, max: Int): List<JSONObject> {
        val values = getJSONArray(key)
        require(values.length() <= max)
        return (0 until values.length()).map(values::getJSONObject)
    }

    /**
     * Matches organization and authority against the identity; expected = true reads the
     * expectedOrganizationId/expectedAuthorityId keys of outgoing requests, and false reads the
     * plain keys that server responses use.
     */
    private fun JSONObject.scope(model: AmmunitionIdentity, expected: Boolean = false) {
        require(
            text(if (expected) {
                "expectedOrganizationId"
            } else {
                "organizationId"
            }, 128) == model.organizationId &&
                uuid(if (expected) {
                    "expectedAuthorityId"
                } else {
                    "authorityId"
                }) == model.authorityId,
        )
    }

    /**
     * Builds one summary and checks each count against the one before it: capturedQuantity ≤
     * systemQuantity, approvedUnitCount ≤ unitCount and unresolvedCaseCount ≤ approvedUnitCount.
     * Without a label, the four label fields are left empty.
     */
    private fun census(
        value: JSONObject,
        identity: AmmunitionIdentity,
        label: JSONObject? = null,
    ): AmmunitionCensusSummary {
        value.scope(identity)
        val sessionId = value.uuid("sessionId")
        val status = value.text("status")
        require(status in states)
        val systemQuantity = value.number("systemQuantity", min = 0)
        val capturedQuantity = value.number("capturedQuantity", systemQuantity)
        // Capped at Int.MAX_VALUE so that toInt cannot overflow; the later counts inherit this cap
        // through their bounds.
        val unitCount = value.number("unitCount", Int.MAX_VALUE.toLong()).toInt()
        val approvedUnitCount = value.number("approvedUnitCount", unitCount.toLong()).toInt()
        val unresolvedCaseCount = value.number("unresolvedCaseCount", approvedUnitCount.toLong()).toInt()
        val pendingRequestCount = value.number("pendingRequestCount")
        // org.json's isNull is true both for an explicit null and for a missing key, so an absent
        // "end" also yields null.
        val end =
            if (value.isNull("end")) {
                null
            } else {
                val source = value.getJSONObject("end")
                val operator = source.getJSONObject("operator")
                AmmunitionCensusEnd(
                    commandId = source.uuid("commandId"),
                    operatorId = operator.text("id", 128),
                    operatorName = operator.text("displayName"),
                    reason = source.text("reason"),
                    at = source.number("atEpochMs", min = 1),
                )
            }
        // A session is COMPLETE or ABORTED exactly when it has an end record. READY_TO_CLOSE also
        // requires at least one unit, every unit approved, no unresolved cases, no pending
        // requests and captured equal to system quantity. For example, READY_TO_CLOSE with
        // unitCount 3 and approvedUnitCount 2 is rejected.
        require(
            (status in setOf("COMPLETE", "ABORTED")) == (end != null) &&
                (
                    status != "READY_TO_CLOSE" ||
                        (
                            unitCount > 0 &&
                                approvedUnitCount == unitCount &&
                                unresolvedCaseCount == 0 &&
                                pendingRequestCount == 0L &&
                                capturedQuantity == systemQuantity
                        )
                ),
        )
        val started = value.getJSONObject("startedBy")
        // A label, when given, must belong to the same session as the summary.
        label?.let { require(it.uuid("sessionId") == sessionId) }
        return AmmunitionCensusSummary(
            sessionId = sessionId,
            lotId = value.id("lotId"),
            positionId = value.id("positionId"),
            reason = value.text("reason"),
            startedById = started.text("id", 128),
            startedBy = started.text("displayName"),
            startedAt = value.number("startedAtEpochMs", min = 1),
            status = status,
            systemQuantity = systemQuantity,
            capturedQuantity = capturedQuantity,
            unitCount = unitCount,
            approvedUnitCount = approvedUnitCount,
            unresolvedCaseCount = unresolvedCaseCount,
            approvedCountedQuantity = value.number("approvedCountedQuantity"),
            originalDifference = value.number("originalDifference", min = -SAFE),
            pendingRequestCount = pendingRequestCount,
            end = end,
            description = label?.text("description").orEmpty(),
            lotNumber = label?.text("lotNumber").orEmpty(),
            caliber = label?.text("caliber").orEmpty(),
            positionLabel = label?.text("positionLabel").orEmpty(),
        )
    }

    /**
     * Parses one work unit. Items are parsed only when withItems is set, and hasOriginalItems
     * records that choice, which countDraft later requires.
     */
    private fun unit(
        row: JSONObject,
        sessionId: String,
        withItems: Boolean,
    ): AmmunitionCensusUnit {
        require(row.uuid("sessionId") == sessionId)
        val unitNumber = row.number("unitNumber", Int.MAX_VALUE.toLong(), min = 1).toInt()
        val systemQuantity = row.number("systemQuantity", 1_000, min = 0).toInt()
        val pendingCount = row.number("pendingCount", Int.MAX_VALUE.toLong()).toInt()
        val pendingId = if (row.isNull("pendingOperationId")) null else row.uuid("pendingOperationId")
        // A pending operation id must be present exactly when pendingCount is non-zero; for
        // example, pendingCount 2 with a null id fails.
        require((pendingCount == 0) == (pendingId == null))
        val count =
            if (row.isNull("count")) {
                null
            } else {
                val item = row.getJSONObject("count")
                val counted = item.number("countedQuantity", 5_000).toInt()
                // The lower bound of -1000 matches the smallest possible difference, reached with
                // counted 0 and system 1000.
                val difference = item.number("difference", 5_000, min = -1_000).toInt()
                // The difference must equal counted minus system: with system 40 and counted 37,
                // only -3 passes.
                require(counted - systemQuantity == difference)
                AmmunitionCensusCount(
                    operationId = item.uuid("operationId"),
                    countedQuantity = counted,
                    difference = difference,
                    caseResolved = item.flag("caseResolved"),
                )
            }
        val items =
            if (!withItems) {
                emptyList()
            } else {
            row.rows("items", 1_000).map { item ->
                AmmunitionCensusItem(item.id("assetId"), item.id("trackingCode"))
            }.also { items ->
                val ids = row.getJSONArray("itemAssetIds")
                // itemAssetIds must list the same asset ids, in the same order, as items, and both
                // must have exactly systemQuantity entries with unique asset ids and unique
                // tracking codes. For example, systemQuantity 3 needs three items with three
                // distinct ids and three distinct codes.
                require(
                    ids.length() == systemQuantity &&
                        items.size == systemQuantity &&
                        items.map { it.assetId }.distinct().size == systemQuantity &&
                        items.map { it.trackingCode }.distinct().size == systemQuantity &&
                        (0 until ids.length()).map(ids::getString) == items.map { it.assetId },
                )
            }
            }
        return AmmunitionCensusUnit(
            sessionId = sessionId,
            unitNumber = unitNumber,
            systemQuantity = systemQuantity,
            pendingCount = pendingCount,
            pendingOperationId = pendingId,
            count = count,
            items = items,
            hasOriginalItems = withItems,
        )
    }

    /**
     * The canEnd read result is discarded; reading it makes the whole response fail early when
     * censusAccess or its boolean flag is missing.
     */
    private fun verified(
        raw: String,
        model: AmmunitionFieldSnapshot,
    ): JSONObject {
        val source = MobileAmmunitionHistoryJson.scopedRoot(raw, model)
        source.getJSONObject("censusAccess").flag("canEnd")
        return source
    }

    /**
     * At most 25 labels, one per session. The duplicate check comes first because associateBy
     * would otherwise keep the last label for a repeated session without any error.
     */
    private fun labels(source: JSONObject): Map<String, JSONObject> {
        val values = source.rows("labels", 25)
        require(values.map { it.uuid("sessionId") }.distinct().size == values.size)
        return values.associateBy { it.uuid("sessionId") }
    }

    /**
     * Each summary needs a label for its session, a non-null historyContext, and a positionId that
     * appears among the keys of that context's roles.
     */
    private fun verifiedCensus(
        value: JSONObject,
        model: AmmunitionFieldSnapshot,
        labels: Map<String, JSONObject>,
    ): AmmunitionCensusSummary {
        val label = requireNotNull(labels[value.uuid("sessionId")])
        return census(value, model.identity, label).also {
            require(requireNotNull(model.historyContext).roles.containsKey(it.positionId))
        }
    }

    /**
     * Reads one page of session summaries. Each row's session must be unique, and the label set
     * must equal the row set exactly, so no label is left without a row.
     */
    fun list(
        raw: String,
        model: AmmunitionFieldSnapshot,
    ): AmmunitionCensusList {
        val source = verified(raw, model)
        val labels = labels(source)
        val rows = source.rows("rows", 25).map { verifiedCensus(it, model, labels) }
        require(rows.map { it.sessionId }.distinct().size == rows.size)
        require(
            labels.keys == rows.map { it.sessionId }.toSet(),
        )
        // nextBefore is a cursor of at least 1, allowed only when the page holds at least one row.
        val next = if (source.isNull("nextBefore")) null else source.number("nextBefore", min = 1)
        require(next == null || rows.isNotEmpty())
        return AmmunitionCensusList(rows, next, source.getJSONObject("censusAccess").flag("canEnd"))
    }

    /**
     * Reads one census plus up to 25 units after afterUnit; the census must be the requested
     * session, and units are parsed without items.
     */
    fun page(
        raw: String,
        model: AmmunitionFieldSnapshot,
        sessionId: String,
        afterUnit: Int = 0,
    ): AmmunitionCensusPage {
        val source = verified(raw, model)
        val census = verifiedCensus(source.getJSONObject("census"), model, labels(source))
        require(census.sessionId == sessionId)
        val units = source.rows("units", 25).map { unit(it, sessionId, false) }
        // Unit numbers must strictly increase and fall in (afterUnit, unitCount]: with afterUnit
        // 25 and unitCount 60, units 26 to 50 pass.
        require(
            units.zipWithNext().all { (first, second) -> first.unitNumber < second.unitNumber } &&
                units.all { it.unitNumber > afterUnit && it.unitNumber <= census.unitCount },
        )
        val next =
            if (source.isNull("nextAfterUnit")) {
                null
            } else {
                source.number("nextAfterUnit", Int.MAX_VALUE.toLong(), min = 1).toInt()
            }
        // The continuation cursor must equal the last unit's number, 50 in that example. With no
        // units, lastOrNull is null and the cursor is at least 1, so it must be absent.
        require(next == null || next == units.lastOrNull()?.unitNumber)
        return AmmunitionCensusPage(
            census,
            units,
            next,
            source.getJSONObject("censusAccess").flag("canEnd"),
        )
    }

    /**
     * Reads one unit with its items for the requested session; it must be the requested unit
     * number and not beyond the census unitCount.
     */
    fun detail(
        raw: String,
        model: AmmunitionFieldSnapshot,
        sessionId: String,
        unitNumber: Int,
    ): AmmunitionCensusDetail {
        val source = verified(raw, model)
        val census = verifiedCensus(source.getJSONObject("census"), model, labels(source))
        require(census.sessionId == sessionId)
        val unit = unit(source.getJSONObject("unit"), sessionId, true)
        require(
            unit.unitNumber == unitNumber &&
                unit.unitNumber <= census.unitCount,
        )
        return AmmunitionCensusDetail(
            census,
            unit,
            source.getJSONObject("censusAccess").flag("canEnd"),
        )
    }

    /**
     * The position must match exactly one site. One fresh commandId goes into both the body, which
     * is changed in place, and the envelope. The envelope adds the operator's ids, linkVersion and
     * that site's roleVersion, then restore checks the result before the draft is returned.
     */
    private fun draft(
        model: AmmunitionFieldSnapshot,
        positionId: String,
        path: String,
        body: JSONObject,
        now: Long,
    ): AmmunitionCensusDraft {
        val context =
            requireNotNull(model.sites.singleOrNull { it.id == positionId })
        val commandId = UUID.randomUUID().toString()
        body.put("expectedOrganizationId", model.identity.organizationId)
            .put("expectedAuthorityId", model.identity.authorityId)
            .put("commandId", commandId)
        val requestBody =
            JSONObject()
                .put("expectedOrganizationId", model.identity.organizationId)
                .put("expectedAuthorityId", model.identity.authorityId)
                .put("expectedPositionId", positionId)
                .put("commandId", commandId)
                .put("principalId", model.identity.principalId)
                .put("operatorId", model.identity.operatorId)
                .put("linkVersion", model.linkVersion)
                .put("roleVersion", context.roleVersion)
                .put(
                    "original",
                    JSONObject().put("path", path).put("body", body),
                ).toString()
        return restore(model.identity, commandId, now, requestBody)
    }

    /**
     * The lot must exist in the snapshot and must not be held at that position.
     */
    fun start(
        model: AmmunitionFieldSnapshot,
        lotId: String,
        positionId: String,
        reason: String,
        now: Long = System.currentTimeMillis(),
    ): AmmunitionCensusDraft {
        require(
            model.lots.any {
                it.id == lotId
            },
        )
        require(!model.isHeld(lotId, positionId)) {
            "현재 실사·차이 조사 보류를 먼저 확인해 주세요."
        }
        // The reason is trimmed here, so a reason that is only whitespace becomes blank and fails
        // text() in restore.
        return draft(
            model,
            positionId,
            "census-start",
            JSONObject().put("lotId", lotId).put("positionId", positionId)
                .put("reason", reason.trim()),
            now,
        )
    }

    /**
     * Only a CAPTURING session can capture. afterUnit is set to the current unitCount, so receipt
     * later expects unit number unitCount + 1.
     */
    fun capture(
        model: AmmunitionFieldSnapshot,
        census: AmmunitionCensusSummary,
        now: Long = System.currentTimeMillis(),
    ): AmmunitionCensusDraft {
        require(census.status == "CAPTURING")
        return draft(
            model,
            census.positionId,
            "census-capture",
            JSONObject().put("sessionId", census.sessionId)
                .put("afterUnit", census.unitCount),
            now,
        )
    }

    /**
     * Requires canEnd, confirmation, and an operator other than the one who started the session.
     * Outcome COMPLETE needs READY_TO_CLOSE; outcome ABORT needs CAPTURING or COUNTING with no
     * approved units and no pending requests. physicalCountConfirmed is always sent as true.
     */
    fun end(
        model: AmmunitionFieldSnapshot,
        census: AmmunitionCensusSummary,
        canEnd: Boolean,
        outcome: String,
        reason: String,
        confirmed: Boolean,
        now: Long = System.currentTimeMillis(),
    ): AmmunitionCensusDraft {
        require(
            canEnd &&
                confirmed &&
                census.startedById != model.identity.operatorId &&
                (
                    outcome == "COMPLETE" && census.status == "READY_TO_CLOSE" ||
                        outcome == "ABORT" &&
                        census.status in setOf("CAPTURING", "COUNTING") &&
                        census.approvedUnitCount == 0 &&
                        census.pendingRequestCount == 0L
                ),
        )
        return draft(
            model,
            census.positionId,
            "census-end",
            JSONObject().put("sessionId", census.sessionId).put("outcome", outcome)
                .put("physicalCountConfirmed", true)
                .put("reason", reason.trim()),
            now,
        )
    }

    /**
     * Builds a STOCKTAKE draft for one unit through MobileAmmunitionJson.draft. The unit must have
     * been read with its items, belong to this COUNTING session, be uncounted and have no pending
     * operation. The quantity bounds match those that unit() accepts.
     */
    fun countDraft(
        model: AmmunitionFieldSnapshot,
        census: AmmunitionCensusSummary,
        unit: AmmunitionCensusUnit,
        countedQuantity: Int,
        reason: String,
        confirmed: Boolean,
        now: Long = System.currentTimeMillis(),
    ): AmmunitionDraft {
        require(
            confirmed &&
                census.status == "COUNTING" &&
                unit.hasOriginalItems &&
                unit.sessionId == census.sessionId &&
                unit.unitNumber <= census.unitCount &&
                unit.count == null &&
                unit.pendingCount == 0 &&
                countedQuantity in 0..5_000 &&
                unit.systemQuantity in 0..1_000 &&
                unit.items.size == unit.systemQuantity &&
                unit.items.map { it.assetId }.distinct().size == unit.items.size &&
                unit.items.map { it.trackingCode }.distinct().size == unit.items.size,
        )
        return MobileAmmunitionJson.draft(
            model,
            census.positionId,
            JSONObject().put("kind", "STOCKTAKE")
                .put("lotId", census.lotId)
                .put("positionId", census.positionId)
                .put("countedQuantity", countedQuantity)
                .put("reason", reason.trim())
                .put(
                    "workUnit",
                    JSONObject().put("sessionId", census.sessionId)
                        .put("unitNumber", unit.unitNumber),
                ),
            now,
        )
    }

    /**
     * Checks a serialized request. It must be at most 16 KiB in UTF-8 bytes, have exactly the
     * envelope keys, and match the identity's organization, authority, principal and operator and
     * the given commandId.
     */
    fun restore(
        identity: AmmunitionIdentity,
        commandId: String,
        createdAt: Long,
        requestBody: String,
    ): AmmunitionCensusDraft {
        require(createdAt > 0 && requestBody.toByteArray().size <= 16 * 1024)
        val source = JSONObject(requestBody)
        require(
            keys(source) ==
                setOf(
                    "expectedOrganizationId",
                    "expectedAuthorityId",
                    "expectedPositionId",
                    "commandId",
                    "principalId",
                    "operatorId",
                    "linkVersion",
                    "roleVersion",
                    "original",
                ),
        )
        source.scope(identity, expected = true)
        require(
            source.uuid("commandId") == commandId &&
                source.text("principalId", 128) == identity.principalId &&
                source.uuid("operatorId") == identity.operatorId,
        )
        // These values are only checked for format and range; none of them is compared with the
        // model.
        source.id("expectedPositionId")
        source.number("linkVersion", min = 1)
        source.number("roleVersion", min = 1)
        val original = source.getJSONObject("original")
        require(keys(original) == setOf("path", "body"))
        val path = original.text("path")
        require(path in paths)
        val body = original.getJSONObject("body")
        body.scope(identity, expected = true)
        require(body.uuid("commandId") == commandId)
        // The body repeats the envelope's scope and commandId, so these three keys are allowed in
        // every path.
        val common = setOf("expectedOrganizationId", "expectedAuthorityId", "commandId")
        // Each path allows exactly its own body fields on top of the common ones.
        when (path) {
            "census-start" -> {
                require(
                    keys(body) ==
                        common + setOf("lotId", "positionId", "reason"),
                )
                body.id("lotId")
                // The position being started must be the envelope's expectedPositionId.
                require(body.id("positionId") == source.id("expectedPositionId"))
                body.text("reason")
            }
            "census-capture" -> {
                require(keys(body) == common + setOf("sessionId", "afterUnit"))
                body.uuid("sessionId")
                // Capped one below Int.MAX_VALUE so that afterUnit + 1 in receipt still fits in an
                // Int.
                body.number("afterUnit", Int.MAX_VALUE - 1L)
            }
            "census-end" -> {
                require(
                    keys(body) ==
                        common + setOf("sessionId", "outcome", "physicalCountConfirmed", "reason"),
                )
                body.uuid("sessionId")
                require(
                    body.text("outcome") in setOf("COMPLETE", "ABORT") &&
                        body.flag("physicalCountConfirmed"),
                )
                body.text("reason")
            }
        }
        return AmmunitionCensusDraft(identity, commandId, createdAt, requestBody)
    }

    /**
     * Builds a closure request for a draft that the caller confirms was not accepted. It uses a
     * new commandId, sends the draft's original block and the requesting operator, and wraps the
     * full original request beside it; restoreClosure checks the result.
     */
    fun closure(
        original: AmmunitionCensusDraft,
        confirmed: Boolean,
        now: Long = System.currentTimeMillis(),
    ): AmmunitionCensusClosure {
        require(confirmed)
        val closureId = UUID.randomUUID().toString()
        val request = JSONObject(original.requestBody)
        val body =
            JSONObject()
                .put("expectedOrganizationId", original.identity.organizationId)
                .put("expectedAuthorityId", original.identity.authorityId)
                .put("commandId", closureId)
                .put("original", request.getJSONObject("original"))
                .put("originalRequestedById", original.identity.operatorId)
                .put("confirmedNotAccepted", true)
        return restoreClosure(
            original,
            closureId,
            now,
            JSONObject().put("originalRequest", request).put("closure", body).toString(),
        )
    }

    fun restoreClosure(
        original: AmmunitionCensusDraft,
        commandId: String,
        createdAt: Long,
        requestBody: String,
    ): AmmunitionCensusClosure {
        // Allows 32 KiB, twice the draft limit, because the root carries the whole original
        // request plus the closure body.
        require(createdAt > 0 && requestBody.toByteArray().size <= 32 * 1024)
        val root = JSONObject(requestBody)
        require(keys(root) == setOf("originalRequest", "closure"))
        // The embedded original request must match the draft's request, compared with
        // MobileAmmunitionJson.sameJson.
        require(MobileAmmunitionJson.sameJson(root.getJSONObject("originalRequest").toString(), original.requestBody))
        val body = root.getJSONObject("closure")
        require(
            keys(body) ==
                setOf(
                    "expectedOrganizationId",
                    "expectedAuthorityId",
                    "commandId",
                    "original",
                    "originalRequestedById",
                    "confirmedNotAccepted",
                ),
        )
        body.scope(original.identity, expected = true)
        // The closure needs its own commandId, different from the draft's. It also needs the
        // draft's operator as originalRequestedById and confirmedNotAccepted set to true.
        require(
            body.uuid("commandId") == commandId &&
                commandId != original.commandId &&
                body.text("originalRequestedById", 128) == original.identity.operatorId &&
                body.flag("confirmedNotAccepted"),
        )
        require(
            MobileAmmunitionJson.sameJson(
                body.getJSONObject("original").toString(),
                JSONObject(original.requestBody).getJSONObject("original").toString(),
            ),
        )
        return AmmunitionCensusClosure(commandId, createdAt, requestBody)
    }

    /**
     * Checks a server receipt for a draft. The text may be up to 1 MiB, must have exactly the
     * listed keys and schemaVersion 1, and must match the draft's command, principal, device and
     * position, with the original request echoed unchanged.
     */
    fun receipt(
        raw: String,
        original: AmmunitionCensusDraft,
        closure: AmmunitionCensusClosure? = null,
    ): AmmunitionCensusReceipt {
        require(raw.toByteArray().size <= 1024 * 1024)
        val source = JSONObject(raw)
        source.scope(original.identity)
        require(
            keys(source) ==
                setOf(
                    "schemaVersion",
                    "status",
                    "commandId",
                    "organizationId",
                    "authorityId",
                    "principalId",
                    "deviceId",
                    "positionId",
                    "originalRequest",
                    "receipt",
                ),
        )
        require(
            source.number("schemaVersion", 1) == 1L &&
                source.uuid("commandId") == original.commandId &&
                source.text("principalId", 128) == original.identity.principalId &&
                source.text("deviceId", 128) == original.identity.deviceId,
        )
        require(source.id("positionId") == JSONObject(original.requestBody).id("expectedPositionId"))
        require(MobileAmmunitionJson.sameJson(source.getJSONObject("originalRequest").toString(), original.requestBody))
        val status = source.text("status")
        require(status in setOf("ACCEPTED_CENSUS", "NOT_ACCEPTED_CENSUS"))
        val receipt = source.getJSONObject("receipt")
        val originalRequest = JSONObject(original.requestBody)
        val body = originalRequest.getJSONObject("original").getJSONObject("body")
        // A not-accepted receipt can only be checked against a closure. It must name that
        // closure's commandId, echo the draft's original block, and be closed by the draft's
        // operator.
        if (status == "NOT_ACCEPTED_CENSUS") {
            requireNotNull(closure) {
                "미접수 닫힘 원문이 필요합니다. 원래 기록을 유지해 주세요."
            }
            require(
                receipt.number("schemaVersion", 1) == 1L &&
                    receipt.text("kind") == "CLOSED_NOT_ACCEPTED",
            )
            receipt.scope(original.identity)
            require(
                receipt.uuid("closureCommandId") == closure.commandId &&
                    MobileAmmunitionJson.sameJson(
                        receipt.getJSONObject("original").toString(),
                        originalRequest.getJSONObject("original").toString(),
                    ),
            )
            val closedBy = receipt.getJSONObject("closedBy")
            require(closedBy.text("id", 128) == original.identity.operatorId)
            receipt.number("closedAtEpochMs", min = 1)
        } else {
            // For census-capture, the summary is nested under "census" next to a "unit" object;
            // for the other paths, the receipt itself is the summary.
            val censusSource = if (original.path == "census-capture") {
                receipt.getJSONObject("census")
            } else {
                receipt
            }
            val census = census(censusSource, original.identity)
            require(census.positionId == originalRequest.id("expectedPositionId"))
            when (original.path) {
                "census-start" -> {
                    // A started session's id must equal the start command's id. Its lot and reason
                    // must match the request, and it must be started by this operator.
                    require(
                        census.sessionId == original.commandId &&
                            census.lotId == body.id("lotId") &&
                            census.reason == body.text("reason") &&
                            census.startedById == original.identity.operatorId,
                    )
                }
                "census-capture" -> {
                    require(receipt.uuid("commandId") == original.commandId)
                    require(census.sessionId == body.uuid("sessionId"))
                    val unit = unit(receipt.getJSONObject("unit"), census.sessionId, true)
                    // The captured unit must follow the requested one: afterUnit 4 requires unit
                    // 5.
                    require(unit.unitNumber == body.number("afterUnit", min = 0).toInt() + 1)
                }
                "census-end" -> {
                    require(census.sessionId == body.uuid("sessionId"))
                    // Outcome COMPLETE must produce status COMPLETE; the only other allowed
                    // outcome, ABORT, must produce ABORTED.
                    require(census.status == if (body.text("outcome") == "COMPLETE") "COMPLETE" else "ABORTED")
                    val end = requireNotNull(census.end)
                    // The end record must come from this command and operator, and that operator
                    // must differ from the session's starter.
                    require(
                        end.commandId == original.commandId &&
                            end.operatorId == original.identity.operatorId &&
                            end.operatorId != census.startedById &&
                            end.reason == body.text("reason"),
                    )
                }
            }
        }
        // Only the status is extracted; the raw receipt text is kept unchanged.
        return AmmunitionCensusReceipt(status, raw)
    }
}
