/*
 * Validates server JSON for ammunition issue history pages and single issue details, and turns it
 * into typed rows, failing with an exception when any rule is broken. Both page and detail first
 * pass the raw text and snapshot through MobileAmmunitionHistoryJson.scopedRoot, check a view tag,
 * and parse each row through the shared row helper. The private text, id and number extensions
 * enforce the string and integer shapes. Page also checks the echoed filters and the cursors,
 * while detail matches the fetched summary against the row the user picked.
 */
package com.dorvonor.carrier.data

import org.json.JSONObject

/** Parses and validates ammunition issue history pages and issue details. */
object MobileAmmunitionIssuesJson {
    private val uuid = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")
    /**
     * A cursor is a token of letters, digits, underscores or hyphens, then a dot and 64 lowercase
     * hex characters.
     */
    private val cursor = Regex("[A-Za-z0-9_-]+\\.[a-f0-9]{64}")

    /**
     * When expectedSnapshot is given, it pins this page to an earlier snapshotAtEpochMs, so a page
     * read against a changed baseline is rejected.
     */
    fun page(raw: String, model: AmmunitionFieldSnapshot, filters: AmmunitionIssueFilters, expectedSnapshot: Long? = null): AmmunitionIssuePage {
        val root = MobileAmmunitionHistoryJson.scopedRoot(raw, model)
        require(root.text("view") == "ISSUE_HISTORY" && root.number("limit") == 25L)
        val echo = root.getJSONObject("filters")
        // The server must echo the requested status and query exactly; q may be empty and at most
        // 100 characters.
        require(echo.text("status") == filters.status && echo.text("q", 100, empty = true) == filters.query)
        val array = root.getJSONArray("rows"); require(array.length() <= 25)
        // With a specific status filter, every row must carry that status; "ALL" admits both OPEN
        // and CLOSED.
        val rows = (0 until array.length()).map { index ->
            val row = row(array.getJSONObject(index), model); require(filters.status == "ALL" || row.status == filters.status); row
        }
        // Issue ids must be unique within one page.
        require(rows.map { it.id }.distinct().size == rows.size)
        val total = root.number("totalMatching"); require(total >= rows.size)
        val nextCursor = if (root.isNull("nextCursor")) null else root.text("nextCursor", 2_048).also { require(cursor.matches(it)) }
        // hasMore must be a real JSON boolean that is true exactly when nextCursor is present, and
        // a cursor on an empty page is rejected.
        require(root.get("hasMore") is Boolean && root.getBoolean("hasMore") == (nextCursor != null) && (nextCursor == null || rows.isNotEmpty()))
        val snapshot = root.number("snapshotAtEpochMs")
        require(expectedSnapshot == null || snapshot == expectedSnapshot) { "불출 목록 기준이 바뀌었습니다. 최신 목록을 다시 조회해 주세요." }
        val firstCursor = root.text("firstCursor", 2_048).also { require(cursor.matches(it)) }
        return AmmunitionIssuePage(rows, total, snapshot, root.number("readAtEpochMs"), nextCursor, firstCursor)
    }

    fun detail(raw: String, model: AmmunitionFieldSnapshot, selected: AmmunitionIssueRow): AmmunitionIssueDetail {
        val root = MobileAmmunitionHistoryJson.scopedRoot(raw, model)
        require(root.text("view") == "CURRENT_ISSUE")
        val summary = row(root.getJSONObject("summary"), model)
        // Copying the selected row's counters, position label and status into the summary must
        // give the selected row, so every other field has to match; counters may only move
        // forward. For example, selected outstanding 5 and used 2 against fetched outstanding 3
        // and used 4 passes.
        require(summary.copy(positionLabel = selected.positionLabel, outstanding = selected.outstanding, used = selected.used, returned = selected.returned, loss = selected.loss, recovered = selected.recovered, status = selected.status) == selected && summary.outstanding <= selected.outstanding && summary.used >= selected.used && summary.returned >= selected.returned && summary.recovered >= selected.recovered) { "선택한 원래 불출과 다른 상세입니다." }
        val array = root.getJSONArray("originalItemAssetIds")
        // There is one asset id per issued unit, so issued 12 requires exactly 12 ids.
        require(array.length() <= 1_000 && array.length().toLong() == summary.issued)
        val items = (0 until array.length()).map { item -> require(array.get(item) is String); val value = array.getString(item); require(value.isNotBlank() && value == value.trim() && value.length <= 128 && value.none(Char::isISOControl)); value }
        require(items.distinct().size == items.size)
        return AmmunitionIssueDetail(requireNotNull(model.historyContext), summary, items, root.number("readAtEpochMs"))
    }

    /**
     * The position must be a known role in historyContext, and each counter is at most 1000.
     * Issued must be positive and equal the sum of the five parts, for example 10 = 4+3+2+1+0.
     * Status is OPEN exactly when outstanding is above zero.
     */
    private fun row(value: JSONObject, model: AmmunitionFieldSnapshot): AmmunitionIssueRow { val id = value.id("positionId"); val historyContext = requireNotNull(model.historyContext); require(historyContext.roles.containsKey(id)); val issued = value.number("issued", maximum = 1_000); val outstanding = value.number("outstanding", maximum = 1_000); val used = value.number("used", maximum = 1_000); val returned = value.number("returned", maximum = 1_000); val loss = value.number("loss", maximum = 1_000); val recovered = value.number("recovered", maximum = 1_000); val status = value.text("status"); require(issued > 0 && issued == outstanding + used + returned + loss + recovered && status in setOf("OPEN", "CLOSED") && (status == "OPEN") == (outstanding > 0)); val issuer = value.getJSONObject("requestedBy"); val approver = value.getJSONObject("approvedBy"); val operationId = value.id("operationId").also { require(uuid.matches(it)) }; return AmmunitionIssueRow(value.id("issueId"), operationId, value.id("lotId"), value.text("lotLabel"), value.text("lotNumber"), id, value.text("positionLabel"), value.text("recipient"), value.text("reason"), issued, outstanding, used, returned, loss, recovered, status, issuer.id("id"), issuer.text("displayName"), approver.id("id"), approver.text("displayName"), value.number("createdAtEpochMs"), value.number("approvedAtEpochMs")) }
    private fun JSONObject.id(name: String) = text(name, 128)
    /**
     * The value must be a String with no surrounding whitespace or control characters, at most
     * maximum characters long, and non-empty unless empty is true.
     */
    private fun JSONObject.text(name: String, maximum: Int = 200, empty: Boolean = false): String { val value = get(name); require(value is String && (empty || value.isNotEmpty()) && value == value.trim() && value.length <= maximum && value.none(Char::isISOControl)); return value }
    // Whole, non-negative numbers no larger than the largest exactly representable JSON integer by default.
    private fun JSONObject.number(name: String, maximum: Long = (1L shl 53) - 1): Long { val value = get(name); require(value is Number && value.toDouble().isFinite() && value.toDouble() == value.toLong().toDouble() && value.toLong() in 0..maximum); return value.toLong() }
}
