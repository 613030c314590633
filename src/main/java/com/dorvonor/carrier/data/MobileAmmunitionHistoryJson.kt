/*
 * Validates JSON responses for the mobile ammunition workspace, its operation-history pages and
 * single-operation details, and turns them into typed snapshots and rows. Every entry point first
 * runs root, which caps the size and requires schemaVersion 1, then checks identity fields against
 * the caller's model through context and scoped. Any mismatch throws IllegalArgumentException.
 * workspace must run first, because it stores the historyContext that page and detail compare
 * against. A row returned by page is later passed to detail as the expected row.
 */
package com.dorvonor.carrier.data

import org.json.JSONObject

internal object MobileAmmunitionHistoryJson {
    /**
     * Largest integer a double holds exactly (2^53−1), so a JSON number that passed through
     * floating point still maps to an exact Long.
     */
    private const val MAX_SAFE = 9_007_199_254_740_991L
    /**
     * workspace and page reject any action kind outside this set.
     */
    val kinds = setOf("RECEIVE", "ISSUE", "USE", "RETURN", "LOSS", "STOCKTAKE", "RESOLVE")
    val statuses = setOf("PENDING", "APPROVED", "CANCELLED")
    /**
     * Accepts hex digits in either case in 8-4-4-4-12 groups, and is applied only to operation
     * ids.
     */
    private val uuid = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")
    /**
     * One or more URL-safe characters, a dot, then exactly 64 lowercase hex digits; page checks
     * both nextCursor and firstCursor against it.
     */
    private val cursorPattern = Regex("[A-Za-z0-9_-]+\\.[a-f0-9]{64}")

    /**
     * The value must be a String no longer than max, with no leading or trailing whitespace and no
     * control characters (codes below 32 or 127–159). Empty is allowed only when empty is true. A
     * missing key throws from get. Example: " A1" fails the trim check, while "A1" passes.
     */
    private fun text(value: JSONObject, key: String, max: Int = 640, empty: Boolean = false): String {
        val raw = value.get(key)
        require(
            raw is String && (empty || raw.isNotEmpty()) &&
                raw == raw.trim() && raw.length <= max &&
                raw.all { it.code >= 32 && it.code !in 127..159 },
        ) { "실탄 이력의 문자·식별자 형식을 확인하지 못했습니다." }
        return raw
    }

    /**
     * The double round-trip rejects fractions: 3.5 becomes 3 through toLong, and 3.0 != 3.5 fails,
     * while 3 and 3.0 pass. Quoted numbers fail the Number check, and the result must lie in
     * 0..max.
     */
    private fun number(value: JSONObject, key: String, max: Long = MAX_SAFE): Long {
        val raw = value.get(key)
        require(raw is Number && raw.toDouble().isFinite() && raw.toDouble() == raw.toLong().toDouble())
        return raw.toLong().also { require(it in 0L..max) }
    }

    /**
     * Only a real JSON boolean passes; the string "true" or a number throws.
     */
    private fun flag(value: JSONObject, key: String): Boolean = value.get(key) as? Boolean
        ?: throw IllegalArgumentException("Failed requirement.")

    /**
     * An array longer than max is rejected, so max 0 demands an empty array; non-object elements
     * throw from getJSONObject.
     */
    private fun JSONObject.rows(key: String, max: Int): List<JSONObject> {
        val values = getJSONArray(key)
        require(values.length() <= max)
        return List(values.length()) { values.getJSONObject(it) }
    }

    /**
     * The UTF-8 byte size is checked before parsing (1 MiB by default, 4 MiB for workspace and
     * detail); a schemaVersion of 0 fails the equality.
     */
    private fun root(raw: String, maximum: Int = 1_048_576): JSONObject {
        require(raw.encodeToByteArray().size <= maximum)
        val value = JSONObject(raw)
        require(number(value, "schemaVersion", 1) == 1L)
        return value
    }

    /**
     * The ids must equal the caller's identity, and each role version must be positive. The result
     * is later compared with ==, so every field, including the role map, must agree.
     */
    private fun context(value: JSONObject, identity: AmmunitionIdentity): AmmunitionHistoryIdentity {
        require(text(value, "principalId", 128) == identity.principalId) { "현재 담당자와 다른 이력 응답입니다." }
        require(text(value, "deviceId", 128) == identity.deviceId) { "현재 담당자와 다른 이력 응답입니다." }
        require(text(value, "operatorId", 128) == identity.operatorId) { "현재 담당자와 다른 이력 응답입니다." }
        val roles = value.rows("roles", 5000).map {
            text(it, "positionId", 128) to number(it, "version").also { version -> require(version > 0) }
        }
        // Checked before toMap, which would otherwise silently keep only the last entry for a
        // repeated positionId.
        require(roles.map { it.first }.distinct().size == roles.size)
        return AmmunitionHistoryIdentity(
            principalId = identity.principalId,
            principalVersion = number(value, "principalVersion").also { require(it > 0) },
            actorSessionId = text(value, "actorSessionId", 128),
            deviceId = identity.deviceId,
            operatorId = identity.operatorId,
            operatorVersion = number(value, "operatorVersion").also { require(it > 0) },
            linkVersion = number(value, "linkVersion").also { require(it > 0) },
            roles = roles.toMap(),
        )
    }

    /**
     * A null historyContext, meaning workspace has not yet stored one, throws from requireNotNull
     * before the comparison.
     */
    private fun scoped(value: JSONObject, model: AmmunitionFieldSnapshot) {
        require(text(value, "organizationId", 128) == model.identity.organizationId) { "현재 조직·원장과 다른 이력입니다." }
        require(text(value, "authorityId", 128) == model.identity.authorityId) { "현재 조직·원장과 다른 이력입니다." }
        val expected = context(value.getJSONObject("mobile"), model.identity)
        requireNotNull(model.historyContext).also {
            require(expected == it) { "담당자·거점 권한이 바뀌었습니다. 권한·재고를 새로고침한 뒤 다시 조회해 주세요." }
        }
    }

    /**
     * Runs root and scoped in one step and returns the parsed root so the caller can read further
     * fields.
     */
    internal fun scopedRoot(raw: String, model: AmmunitionFieldSnapshot, maximum: Int = 1_048_576): JSONObject =
        root(raw, maximum).also { scoped(it, model) }

    fun workspace(
        raw: String,
        server: String,
        account: MobileAccount,
        casePages: Boolean = false,
        issuePages: Boolean = false,
    ): AmmunitionFieldSnapshot {
        // The same raw text is parsed twice: once here into the snapshot, then below for the
        // history fields.
        val model = MobileAmmunitionJson.snapshot(raw, server, account)
        val root = root(raw, 4_194_304)
        require(text(root, "view") == "MOBILE_WORKSPACE")
        val context = context(root.getJSONObject("historyAccess"), model.identity)
        // A null profile always fails, since text never returns null.
        require(context.actorSessionId == account.profile?.actorSessionId)
        require(context.linkVersion == model.linkVersion)
        require(context.principalVersion == number(root, "principalVersion"))
        require(context.operatorVersion == number(root.getJSONObject("operator"), "version"))
        // The role map must equal the snapshot's sites exactly, with the same ids and versions,
        // not just a subset.
        require(context.roles == model.sites.associate { it.id to it.roleVersion })

        val page = root.getJSONObject("pendingPage")
        val operations = root.rows("operations", 8)
        val total = number(page, "total")
        // returned is capped at 8, the same cap as operations.
        require(number(page, "returned", 8L) == operations.size.toLong())
        // total 12 with 8 operations requires hasMore true; total 8 with 8 operations requires it
        // false.
        require(total >= operations.size && flag(page, "hasMore") == (total > operations.size))
        // Read only to require a valid number; the value is discarded.
        number(page, "snapshotAtEpochMs")
        val ids = operations.map { text(it, "operationId", 128).also { id -> require(uuid.matches(id)) } }
        require(ids.distinct().size == ids.size)
        // With paged case views, each pending operation's site comes from the backend's pendingLocations list.
        val pendingSites = if (casePages) {
            require(text(root, "caseView") == "PAGED")
            // The discrepancies array must be present but empty.
            require(root.rows("discrepancies", 0).isEmpty())
            root.rows("pendingLocations", 8).map {
                text(it, "operationId", 128) to text(it, "positionId", 128)
            }.also { pairs ->
                require(pairs.map { it.first }.toSet() == ids.toSet())
                require(pairs.map { it.first }.distinct().size == pairs.size)
                require(pairs.all { it.second in context.roles })
            }.toMap()
        } else emptyMap()
        if (issuePages) {
            // Issue paging also needs case paging, because pendingSites is filled only when
            // casePages is set.
            require(casePages && text(root, "issueView") == "PAGED" && root.rows("issues", 0).isEmpty())
        }

        // Every pending operation must be the current operator's own request on a site it holds a role for.
        operations.forEach { operation ->
            require(text(operation, "status") == "PENDING")
            require(text(operation.getJSONObject("requestedBy"), "id", 128) == model.identity.operatorId)
            val action = operation.getJSONObject("action")
            val kind = text(action, "kind")
            require(kind in kinds)
            // RESOLVE uses pendingSites or the single discrepancy with the matching caseId; single
            // throws on zero or several matches. USE, RETURN and LOSS use pendingSites or the
            // snapshot issue with the matching issueId. getValue throws if an id is absent.
            val site = when (kind) {
                "STOCKTAKE", "ISSUE", "RECEIVE" -> text(action, "positionId", 128)
                "RESOLVE" -> if (casePages) pendingSites.getValue(text(operation, "operationId", 128)) else {
                    text(
                        root.rows("discrepancies", 5000)
                            .single { text(it, "caseId", 128) == text(action, "caseId", 128) },
                        "positionId",
                        128,
                    )
                }
                else -> if (issuePages) pendingSites.getValue(text(operation, "operationId", 128)) else {
                    model.issues.single { it.id == text(action, "issueId", 128) }.positionId
                }
            }
            require(site in context.roles)
            // With case paging, even kinds that carry their own positionId must agree with their
            // pendingLocations entry.
            if (casePages) require(pendingSites[text(operation, "operationId", 128)] == site)
        }
        // pendingTotal keeps the full server count, not just the up to 8 operations shown.
        return model.copy(historyContext = context, pendingTotal = total)
    }

    fun page(
        raw: String,
        model: AmmunitionFieldSnapshot,
        filters: AmmunitionHistoryFilters,
        expectedSnapshotAt: Long? = null,
    ): AmmunitionHistoryPage {
        // Only the 1 MiB default size cap applies here.
        val root = root(raw)
        scoped(root, model)
        require(text(root, "view") == "OPERATION_HISTORY")
        // The limit must be 25, matching the row cap below.
        require(number(root, "limit", 50L) == 25L)
        val wireFilters = root.getJSONObject("filters")
        require(text(wireFilters, "kind") == filters.kind)
        require(text(wireFilters, "status") == filters.status)
        require(text(wireFilters, "q", 100, true) == filters.query)

        val expected = requireNotNull(model.historyContext)
        val rows = root.rows("rows", 25).map { row ->
            val kind = text(row, "kind")
            val status = text(row, "status")
            require(kind in kinds && status in statuses)
            // "ALL" accepts any value; otherwise each row must match the requested filter.
            require(filters.kind == "ALL" || kind == filters.kind)
            require(filters.status == "ALL" || status == filters.status)
            val operationId = text(row, "operationId", 128).also { require(uuid.matches(it)) }
            val positionId = text(row, "positionId", 128).also { require(it in expected.roles) }
            val requester = row.getJSONObject("requestedBy")
            val requestedById = text(requester, "id", 128)
            // Rows requested by another operator are only accepted once approved.
            require(requestedById == expected.operatorId || status == "APPROVED")
            val approver = row.optJSONObject("approvedBy")
            // org.json isNull also returns true for a missing key, so an absent resolvedAtEpochMs
            // is accepted.
            require(status != "PENDING" || (approver == null && row.isNull("resolvedAtEpochMs")))
            AmmunitionHistoryRow(
                id = operationId,
                kind = kind,
                status = status,
                description = text(row, "description"),
                reason = text(row, "reason", 200),
                quantity = number(row, "quantity", 5000L),
                positionId = positionId,
                requestedBy = text(requester, "displayName", 200),
                requestedById = requestedById,
                approvedBy = approver?.let { text(it, "displayName", 200) },
                createdAt = number(row, "createdAtEpochMs"),
                expiresAt = number(row, "expiresAtEpochMs"),
            )
        }
        // Operation ids must be unique within the page.
        require(rows.map { it.id }.distinct().size == rows.size)
        val matching = number(root, "totalMatching")
        require(matching >= rows.size)
        val nextCursor = if (root.isNull("nextCursor")) null else text(root, "nextCursor", 2048).also {
            require(cursorPattern.matches(it))
        }
        // hasMore must mirror whether a cursor is present, and a cursor on a page with no rows is
        // rejected.
        require(flag(root, "hasMore") == (nextCursor != null))
        require(nextCursor == null || rows.isNotEmpty())
        val snapshotAt = number(root, "snapshotAtEpochMs")
        // A null expectedSnapshotAt skips the check, as on a first page; later pages must report
        // the earlier snapshot.
        if (expectedSnapshotAt != null && snapshotAt != expectedSnapshotAt) {
            throw IllegalArgumentException("이전 페이지와 다른 목록 기준입니다. 처음부터 다시 조회해 주세요.")
        }
        // firstCursor is required on every page, even when nextCursor is null.
        val firstCursor = text(root, "firstCursor", 2048).also { require(cursorPattern.matches(it)) }
        return AmmunitionHistoryPage(
            context = expected,
            rows = rows,
            total = matching,
            snapshotAt = snapshotAt,
            readAt = number(root, "readAtEpochMs"),
            nextCursor = nextCursor,
            firstCursor = firstCursor,
        )
    }

    fun detail(
        raw: String,
        model: AmmunitionFieldSnapshot,
        expected: AmmunitionHistoryRow,
    ): AmmunitionOperationDetail {
        // The response must be for the operation and site of the row selected from page.
        val root = root(raw, 4_194_304)
        scoped(root, model)
        require(text(root, "view") == "CURRENT_OPERATION")
        val site = text(root, "positionId", 128)
        require(site == expected.positionId)
        require(site in requireNotNull(model.historyContext).roles)
        val operation = root.getJSONObject("operation")
        val id = text(operation, "operationId", 128).also { require(it == expected.id && uuid.matches(it)) }
        val status = text(operation, "status")
        val action = operation.getJSONObject("action")
        val kind = text(action, "kind")
        require(status in statuses && kind == expected.kind)
        val requester = operation.getJSONObject("requestedBy")
        val requesterId = text(requester, "id", 128)
        // Another operator's request is only shown once approved.
        require(requesterId == model.identity.operatorId || status == "APPROVED")
        // Item ids must be non-blank, trimmed and at most 128 characters, with no duplicates and
        // at most 5000 entries.
        val itemValues = operation.getJSONArray("itemAssetIds")
        require(itemValues.length() <= 5000)
        val items = List(itemValues.length()) { index ->
            val value = itemValues.get(index)
            require(value is String && value.isNotBlank() && value == value.trim() && value.length <= 128)
            value
        }
        require(items.distinct().size == items.size)
        // Three item ids give quantity 3 for most kinds, while STOCKTAKE takes countedQuantity
        // instead; either way the result must equal the row's quantity.
        val quantity = if (kind == "STOCKTAKE") {
            number(action, "countedQuantity", 5000L)
        } else items.size.toLong()
        // A quantity, requester or reason that differs from the selected row makes the detail
        // invalid.
        if (quantity != expected.quantity || requesterId != expected.requestedById ||
            text(action, "reason", 200) != expected.reason
        ) {
            throw IllegalArgumentException("목록에서 선택한 원래 요청과 다른 상세입니다.")
        }
        return AmmunitionOperationDetail(
            row = AmmunitionHistoryRow(
                id = id,
                kind = kind,
                status = status,
                // The description is taken from the selected history row.
                description = expected.description,
                reason = text(action, "reason", 200),
                quantity = quantity,
                positionId = site,
                requestedBy = text(requester, "displayName", 200),
                requestedById = requesterId,
                approvedBy = operation.optJSONObject("approvedBy")?.let { text(it, "displayName", 200) },
                createdAt = number(operation, "createdAtEpochMs"),
                expiresAt = number(operation, "expiresAtEpochMs"),
            ),
            readAt = number(root, "readAtEpochMs"),
            itemIds = items,
        )
    }
}
