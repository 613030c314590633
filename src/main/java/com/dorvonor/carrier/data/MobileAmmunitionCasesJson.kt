/*
 * Parses and validates JSON responses for the ammunition case list, a single case's detail and a
 * case's notes, turning them into page and detail objects. Each public method gets a root from
 * MobileAmmunitionHistoryJson.scopedRoot, checks the view name, and builds rows through row or
 * note. Pages then pass through boundary, which checks paging metadata and the optional expected
 * snapshot. Every check uses require, so any mismatch throws IllegalArgumentException rather than
 * returning partial data.
 */
package com.dorvonor.carrier.data

import org.json.JSONObject

object MobileAmmunitionCasesJson {
    /**
     * 2^53 - 1, the largest integer a JSON double holds exactly; integer caps values at plus or
     * minus this.
     */
    private const val MAX_SAFE = 9007199254740991L
    private val uuid = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")
    private val cursor = Regex("[A-Za-z0-9_-]+\\.[a-f0-9]{64}")

    /**
     * Rejects the page unless the server's filter echo matches the requested filters, at most 25
     * rows arrive, and every case id is unique.
     */
    fun page(raw: String, model: AmmunitionFieldSnapshot, filters: AmmunitionCaseFilters, expectedSnapshot: Long? = null): AmmunitionCasePage {
        val root = MobileAmmunitionHistoryJson.scopedRoot(raw, model)
        require(root.text("view") == "CASE_HISTORY")
        val echo = root.getJSONObject("filters")
        // Only the query echo may be empty, and it is capped at 100 characters.
        require(echo.text("status") == filters.status && echo.text("q", 100, allowEmpty = true) == filters.query)
        val array = root.getJSONArray("rows")
        require(array.length() <= 25)
        // A status filter of ALL accepts OPEN and RESOLVED rows; any other filter requires each
        // row to carry exactly that status.
        val rows = (0 until array.length()).map { row(array.getJSONObject(it), model).also { row -> require(filters.status == "ALL" || row.status == filters.status) } }
        require(rows.map { it.id }.distinct().size == rows.size)
        val meta = boundary(root, rows.size, expectedSnapshot)
        return AmmunitionCasePage(rows, meta.total, meta.snapshot, meta.readAt, meta.next, meta.first)
    }

    fun detail(raw: String, model: AmmunitionFieldSnapshot, selected: AmmunitionCaseRow): AmmunitionCaseDetail {
        val root = MobileAmmunitionHistoryJson.scopedRoot(raw, model, 4_194_304)
        require(root.text("view") == "CURRENT_CASE")
        val row = row(root.getJSONObject("summary"), model)
        // The summary must match the selected row apart from the fields that change as the case progresses.
        require(row.copy(remaining = selected.remaining, status = selected.status, notesTotal = selected.notesTotal, correctionsTotal = selected.correctionsTotal) == selected) { "선택한 원래 조사와 다른 상세입니다." }
        val ids = root.getJSONArray("originalItemAssetIds")
        // The id count must equal systemQuantity, so a row with system 3 needs exactly three ids,
        // and at most 5,000 are accepted.
        require(ids.length() <= 5_000 && ids.length().toLong() == row.system)
        // Ids follow the same rules as identifier text but are read from an array, so each element
        // must also be a String.
        val values = (0 until ids.length()).map { ids.get(it).let { id -> require(id is String && id.isNotBlank() && id == id.trim() && id.length <= 128 && id.none { ch -> ch.code < 32 || ch.code in 127..159 }); id } }
        require(values.distinct().size == values.size)
        return AmmunitionCaseDetail(row, values, root.integer("readAtEpochMs"))
    }

    fun notes(raw: String, model: AmmunitionFieldSnapshot, selected: AmmunitionCaseRow, expectedSnapshot: Long? = null): AmmunitionCaseNotesPage {
        // The selected row's position must be in the history context's roles before the response
        // is parsed.
        require(requireNotNull(model.historyContext).roles.containsKey(selected.positionId))
        val root = MobileAmmunitionHistoryJson.scopedRoot(raw, model)
        require(root.text("view") == "CASE_NOTES" && root.original("caseId") == selected.id)
        val array = root.getJSONArray("notes")
        require(array.length() <= 25)
        // Each note must name the selected case, so notes from another case fail the page.
        val notes = (0 until array.length()).map { val item = array.getJSONObject(it); require(item.original("caseId") == selected.id); note(item) }
        require(notes.map { it.id }.distinct().size == notes.size)
        val meta = boundary(root, notes.size, expectedSnapshot)
        return AmmunitionCaseNotesPage(notes, meta.total, meta.snapshot, meta.readAt, meta.next, meta.first)
    }

    private fun row(value: JSONObject, model: AmmunitionFieldSnapshot): AmmunitionCaseRow {
        val positionId = value.identifier("positionId")
        require(positionId in requireNotNull(model.historyContext).roles)
        val status = value.text("status")
        require(status in setOf("OPEN", "RESOLVED"))
        val system = value.integer("systemQuantity")
        val counted = value.integer("countedQuantity")
        val difference = value.integer("difference", signed = true)
        val remaining = value.integer("remainingDifference", signed = true)
        // With counted 7 and system 10, difference must be -3; a RESOLVED case must also have
        // remainingDifference 0.
        require(difference == counted - system && (status != "RESOLVED" || remaining == 0L))
        val opener = value.getJSONObject("openedBy")
        return AmmunitionCaseRow(value.original("caseId"), value.identifier("lotId"), value.text("lotLabel"), value.text("lotNumber"), value.identifier("sku"), positionId, value.text("positionLabel"), system, counted, difference, remaining, status, opener.identifier("id"), opener.text("displayName"), value.integer("openedAtEpochMs"), value.text("reason"), value.integer("notesTotal"), value.integer("correctionsTotal"))
    }

    private fun note(value: JSONObject): AmmunitionCaseNote {
        val author = value.getJSONObject("author")
        return AmmunitionCaseNote(value.original("commandId"), value.text("note"), author.text("displayName"), author.identifier("id"), value.integer("createdAtEpochMs"))
    }

    private data class Boundary(val total: Long, val snapshot: Long, val readAt: Long, val next: String?, val first: String)
    private fun boundary(value: JSONObject, size: Int, expectedSnapshot: Long?): Boundary {
        /**
         * The page size is fixed at 25, and totalMatching cannot be smaller than the rows
         * received.
         */
        require(value.integer("limit") == 25L && size <= 25 && value.integer("totalMatching") >= size)
        val next = if (value.isNull("nextCursor")) null else value.text("nextCursor", 2048).also { require(cursor.matches(it)) }
        /**
         * hasMore must be a real boolean that is true exactly when nextCursor is present, and an
         * empty page may not offer a next cursor.
         */
        require(value.get("hasMore") is Boolean && value.getBoolean("hasMore") == (next != null) && (next == null || size > 0))
        val snapshot = value.integer("snapshotAtEpochMs")
        /**
         * Null skips the check; otherwise the snapshot must match, so pages from different
         * snapshots are not mixed.
         */
        require(expectedSnapshot == null || snapshot == expectedSnapshot) { "조사 목록 기준이 바뀌었습니다. 최신 목록을 다시 조회해 주세요." }
        val first = value.text("firstCursor", 2048).also { require(cursor.matches(it)) }
        return Boundary(value.integer("totalMatching"), snapshot, value.integer("readAtEpochMs"), next, first)
    }

    private fun JSONObject.text(key: String, max: Int = 200, allowEmpty: Boolean = false): String {
        val item = get(key)
        // Rejects non-strings, surrounding whitespace, text over max and C0, DEL or C1 control
        // characters; empty text only passes with allowEmpty.
        require(item is String && (allowEmpty || item.isNotEmpty()) && item == item.trim() && item.length <= max && item.none { it.code < 32 || it.code in 127..159 })
        return item
    }
    private fun JSONObject.integer(key: String, signed: Boolean = false): Long {
        // Rejects fractions such as 2.5, since toLong gives 2 and 2.0 differs from 2.5; unsigned
        // values must be at least 0.
        val item = get(key); require(item is Number && item.toDouble().isFinite() && item.toDouble() == item.toLong().toDouble())
        val value = item.toLong(); require(value >= (if (signed) -MAX_SAFE else 0L) && value <= MAX_SAFE); return item.toLong()
    }
    private fun JSONObject.identifier(key: String) = text(key, 128)
    /**
     * An identifier that must also have the 8-4-4-4-12 hexadecimal UUID shape.
     */
    private fun JSONObject.original(key: String) = identifier(key).also { require(uuid.matches(it)) }
}
