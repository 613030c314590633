/*
 * Parses and checks the ammunition JSON exchanged with the server: field snapshots, the command
 * drafts built from them, and the receipts returned for those drafts. snapshot ties a response to
 * the signed-in account and builds sites, lot stock, holds and issues, cross-checking ids between
 * them. draft builds a request body and hands it straight to restore, so a new draft and one
 * reloaded from storage pass the same checks. receipt matches a server reply against its stored
 * draft, and sameOperation and sameJson compare documents through the key-order-free canonical
 * form. Every failed check throws through require or the org.json getters.
 */
package com.dorvonor.carrier.data

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object MobileAmmunitionJson {
    /**
     * Both size limits count encoded bytes, not characters, so multibyte text reaches them sooner.
     */
    private const val MAX_SNAPSHOT_BYTES = 4 * 1024 * 1024
    private const val MAX_DRAFT_BYTES = 256 * 1024
    /**
     * BATCH caps per-command quantities, receive items and issue counts; STOCKTAKE caps row counts
     * and counted quantities.
     */
    const val BATCH = 1_000
    const val STOCKTAKE = 5_000
    private const val MAX_TEXT = 512
    private const val MAX_REASON = 200

    private fun JSONObject.obj(key: String): JSONObject = getJSONObject(key)
    /**
     * Only a real String passes: non-blank, no leading or trailing whitespace, at most 512 chars
     * and no control characters. A number or null under the key is rejected, not converted; " A"
     * fails the trim check.
     */
    private fun JSONObject.text(key: String): String {
        val value = get(key)
        require(value is String && value.isNotBlank() && value == value.trim() &&
            value.length <= MAX_TEXT && value.none { it.code < 0x20 || it.code == 0x7f })
        return value
    }
    private fun JSONObject.number(key: String, max: Long = Long.MAX_VALUE): Long {
        val value = get(key)
        // The value must be an integral, finite Number: 2.5 becomes 2 through toLong, and 2.0
        // differs from 2.5, so it fails. The range check then rejects negatives and anything above
        // max.
        require(value is Number && value.toDouble().isFinite() && value.toDouble() == value.toLong().toDouble())
        return value.toLong().also { require(it in 0..max) }
    }
    private fun JSONObject.rows(key: String, max: Int = STOCKTAKE): List<JSONObject> {
        // The length is checked before any element is read, and each element must itself be an
        // object.
        val array = getJSONArray(key)
        require(array.length() <= max)
        return (0 until array.length()).map { array.getJSONObject(it) }
    }

    fun identity(raw: JSONObject): AmmunitionIdentity = AmmunitionIdentity(
        raw.text("serverOrigin"), raw.text("organizationId"), raw.text("authorityId"),
        raw.text("deviceId"), raw.text("principalId"), raw.text("operatorId")
    )

    fun snapshot(raw: String, server: String, account: MobileAccount): AmmunitionFieldSnapshot {
        require(raw.toByteArray().size <= MAX_SNAPSHOT_BYTES)
        val root = JSONObject(raw)
        // With max 1, a 0 passes number() but still fails the comparison, so only version 1 is
        // accepted.
        require(root.number("schemaVersion", 1) == 1L)
        val profile = requireNotNull(account.profile)
        val principalId = requireNotNull(profile.principalId)
        // Responses for another organization, authority, principal or actor session are refused.
        require(root.text("organizationId") == account.identity.organizationId &&
            root.text("authorityId") == account.identity.authorityId &&
            root.text("principalId") == principalId &&
            root.text("actorSessionId") == profile.actorSessionId) {
            "현재 담당자·원장과 다른 실탄 응답입니다."
        }
        val operator = root.obj("operator")
        require(operator.text("role") in setOf("ADMIN", "DISPATCHER"))
        // Combines the server argument and account ids with the operator id taken from the
        // response.
        val identity = AmmunitionIdentity(
            server, account.identity.organizationId, account.identity.authorityId,
            account.identity.deviceId, principalId, operator.text("id")
        )
        val sites = root.rows("locations").map {
            // Zero passes number() but is rejected here, so every roleVersion is at least 1.
            AmmunitionSite(it.text("locationId"), it.text("label"), it.number("roleVersion").also { v -> require(v > 0) })
        }
        // Location ids must be unique; siteIds then limits lot positions, holds and issues to
        // known sites.
        require(sites.map(AmmunitionSite::id).distinct().size == sites.size)
        val siteIds = sites.map(AmmunitionSite::id).toSet()
        val lots = root.rows("lots").map { raw ->
            val positions = raw.rows("positions").map { row ->
                val position = row.text("positionId"); require(position in siteIds)
                val quantity = row.number("quantity", Int.MAX_VALUE.toLong()).toInt()
                // held is capped by its own quantity, so 0 <= held <= quantity <= Int.MAX_VALUE.
                val held = row.number("held", quantity.toLong()).toInt()
                position to (quantity to held)
            }
            // Duplicate positions are rejected because toMap would silently keep only the last
            // one.
            require(positions.map { it.first }.distinct().size == positions.size)
            // The whole lot object is kept as its JSON string next to the parsed fields.
            AmmunitionLotStock(
                raw.text("lotId"), raw.text("description"), raw.text("lotNumber"), raw.text("caliber"),
                raw.toString(), positions.toMap()
            )
        }
        require(lots.map(AmmunitionLotStock::id).distinct().size == lots.size)
        // A missing holds key gets its own message instead of the generic getJSONArray failure.
        require(root.has("holds")) { "현재 조사 보류 정보를 확인하지 못했습니다. 서버 연결과 앱 버전을 확인한 뒤 새로고침해 주세요." }
        val lotIds = lots.map(AmmunitionLotStock::id).toSet()
        val holds = root.rows("holds").map {
            AmmunitionHold(it.text("lotId"), it.text("positionId")).also { hold ->
                require(hold.lotId in lotIds && hold.positionId in siteIds)
            }
        }
        require(holds.distinct().size == holds.size)
        val holdSet = holds.toSet()
        // Each position must be either fully held or not held at all. With quantity 7, held 7
        // passes only if a matching hold exists, held 0 passes only without one, and held 3 always
        // fails.
        lots.forEach { lot -> lot.positions.forEach { (position, value) ->
            require(value.second == if (AmmunitionHold(lot.id, position) in holdSet) value.first else 0) {
                "보관 수량과 현재 조사 보류 정보가 일치하지 않습니다. 다시 조회해 주세요."
            }
        } }
        // Issue counts are each capped at BATCH, and each issue's position must be a known site.
        val issues = root.rows("issues").map {
            val position = it.text("positionId"); require(position in siteIds)
            AmmunitionFieldIssue(
                it.text("issueId"), it.text("lotId"), position, it.text("recipient"),
                it.number("outstanding", BATCH.toLong()).toInt(),
                it.number("used", BATCH.toLong()).toInt(),
                it.number("returned", BATCH.toLong()).toInt()
            )
        }
        require(issues.map(AmmunitionFieldIssue::id).distinct().size == issues.size)
        // serverNowEpochMs may be 0, but linkVersion must be positive; the raw response is kept in
        // the snapshot.
        return AmmunitionFieldSnapshot(identity, operator.text("displayName"), root.number("serverNowEpochMs"),
            root.number("linkVersion").also { require(it > 0) }, sites, lots, issues, raw, holds = holdSet)
    }

    fun draft(snapshot: AmmunitionFieldSnapshot, positionId: String, action: JSONObject,
        now: Long = System.currentTimeMillis()): AmmunitionDraft {
        // The position must be one of the snapshot's sites; ids were made unique in snapshot, so
        // at most one matches.
        val site = requireNotNull(snapshot.sites.singleOrNull { it.id == positionId }) { "현재 담당자가 맡은 거점을 선택해 주세요." }
        val commandId = UUID.randomUUID().toString()
        // The action object is not checked here; restore validates the whole body and throws
        // before any draft is returned.
        return restore(snapshot.identity, commandId, now, JSONObject()
            .put("expectedOrganizationId", snapshot.identity.organizationId)
            .put("expectedAuthorityId", snapshot.identity.authorityId)
            .put("expectedPositionId", positionId)
            .put("commandId", commandId)
            .put("principalId", snapshot.identity.principalId)
            .put("linkVersion", snapshot.linkVersion)
            .put("roleVersion", site.roleVersion).put("action", action).toString())
    }

    fun restore(identity: AmmunitionIdentity, commandId: String, createdAt: Long, requestBody: String): AmmunitionDraft {
        // Round-tripping through UUID accepts only the lowercase, hyphenated canonical form.
        require(UUID.fromString(commandId).toString() == commandId && createdAt > 0)
        require(requestBody.toByteArray().size <= MAX_DRAFT_BYTES)
        val root = JSONObject(requestBody)
        // The key set must match exactly, so any extra or missing top-level key is rejected.
        require(root.keySet() == setOf("expectedOrganizationId", "expectedAuthorityId", "expectedPositionId",
            "commandId", "principalId", "linkVersion", "roleVersion", "action"))
        require(root.text("expectedOrganizationId") == identity.organizationId &&
            root.text("expectedAuthorityId") == identity.authorityId &&
            root.text("commandId") == commandId && root.text("principalId") == identity.principalId)
        require(root.number("linkVersion") > 0 && root.number("roleVersion") > 0)
        // Read only to check that the position id is valid text.
        root.text("expectedPositionId")
        val action = root.obj("action")
        val kind = action.text("kind")
        require(kind in setOf("RECEIVE", "ISSUE", "USE", "RETURN", "LOSS", "STOCKTAKE"))
        // reason must be present, well-formed text and no longer than 200 chars.
        require(action.text("reason").length <= MAX_REASON)
        // RECEIVE needs 1 to BATCH items with unique assetId and trackingCode values. STOCKTAKE
        // allows a counted quantity from 0 up to STOCKTAKE, and every other kind needs a quantity
        // from 1 to BATCH.
        when (kind) {
            "RECEIVE" -> {
                val items = action.rows("items", BATCH)
                require(items.isNotEmpty())
                require(items.map { it.text("assetId") }.distinct().size == items.size)
                require(items.map { it.text("trackingCode") }.distinct().size == items.size)
            }
            "STOCKTAKE" -> action.number("countedQuantity", STOCKTAKE.toLong())
            else -> require(action.number("quantity", BATCH.toLong()) > 0)
        }
        // A workUnit is allowed only on STOCKTAKE, with exactly its two keys. Its action must name
        // the draft's own position and carry a valid lotId.
        if (action.has("workUnit")) {
            require(kind == "STOCKTAKE")
            val work = action.obj("workUnit")
            require(work.keySet() == setOf("sessionId", "unitNumber"))
            work.text("sessionId").let { require(UUID.fromString(it).toString() == it) }
            require(work.number("unitNumber", Int.MAX_VALUE.toLong()) > 0)
            require(action.text("positionId") == root.text("expectedPositionId"))
            action.text("lotId")
        }
        return AmmunitionDraft(identity, commandId, createdAt, requestBody)
    }

    fun receipt(raw: String, original: AmmunitionDraft): AmmunitionFieldReceipt {
        val root = JSONObject(raw)
        val request = JSONObject(original.requestBody)
        // optString gives an empty string for an absent status, so only an explicit NOT_ACCEPTED
        // takes this branch.
        if (root.optString("status") == "NOT_ACCEPTED") {
            require(root.keySet() == setOf("schemaVersion", "status", "operationId", "organizationId", "authorityId",
                "principalId", "deviceId", "positionId", "originalRequest", "closedAtEpochMs"))
            require(root.number("schemaVersion", 1) == 1L && root.text("operationId") == original.commandId)
            require(root.text("organizationId") == original.identity.organizationId &&
                root.text("authorityId") == original.identity.authorityId &&
                root.text("principalId") == original.identity.principalId &&
                root.text("deviceId") == original.identity.deviceId &&
                root.text("positionId") == request.text("expectedPositionId"))
            // The echoed request is compared with the stored body by content, so key order does
            // not matter.
            require(root.number("closedAtEpochMs") > 0 && canonical(root.obj("originalRequest")) == canonical(request)
            ) { "보관한 원문과 다른 미접수 기록입니다. 원래 요청을 보존해 주세요." }
            return AmmunitionFieldReceipt(original.commandId, "NOT_ACCEPTED", raw)
        }
        // Accepted replies must carry this command id and come from the draft's operator.
        require(root.text("operationId") == original.commandId &&
            root.obj("requestedBy").text("id") == original.identity.operatorId)
        require(canonical(root.obj("action")) == canonical(request.obj("action"))) { "원래 실탄 요청과 다른 결과입니다." }
        require(root.obj("requestedFrom").let { from ->
            from.text("channel") == "MOBILE" && from.text("principalId") == original.identity.principalId &&
                from.text("deviceId") == original.identity.deviceId &&
                from.text("positionId") == request.text("expectedPositionId") &&
                from.number("linkVersion") == request.number("linkVersion") &&
                from.number("roleVersion") == request.number("roleVersion")
        })
        // Up to STOCKTAKE asset ids are accepted, and duplicates are rejected.
        val ids = root.getJSONArray("itemAssetIds")
        require(ids.length() <= STOCKTAKE)
        val itemIds = (0 until ids.length()).map(ids::getString)
        require(itemIds.distinct().size == itemIds.size)
        val action = request.obj("action")
        val kind = action.text("kind")
        // For a work-unit stocktake, systemQuantity must equal the id count and difference must
        // equal counted minus ids. For example, 12 counted against 10 ids gives 2. Because
        // difference can be negative, it is checked inline instead of through number().
        if (kind == "STOCKTAKE" && request.obj("action").has("workUnit")) {
            require(ids.length() <= BATCH)
            require(root.number("systemQuantity", BATCH.toLong()) == ids.length().toLong())
            val difference = root.get("difference")
            require(difference is Number && difference.toDouble().isFinite() && difference.toDouble() == difference.toLong().toDouble() &&
                difference.toLong() == request.obj("action").number("countedQuantity", STOCKTAKE.toLong()) - ids.length())
        }
        // Other kinds must return one id per item or per unit: quantity 3 needs exactly 3 ids.
        if (kind != "STOCKTAKE") require(ids.length() == if (kind == "RECEIVE") {
            request.obj("action").getJSONArray("items").length()
        } else request.obj("action").number("quantity").toInt())
        // For RECEIVE, the returned ids must be exactly the asset ids that were sent.
        if (kind == "RECEIVE") require(itemIds.toSet() == request.obj("action").rows("items", BATCH).map { it.text("assetId") }.toSet())
        val status = root.text("status")
        require(status in setOf("PENDING", "APPROVED", "CANCELLED"))
        // A PENDING reply has no approver or resolution time, since isNull is also true for absent
        // keys. A resolved reply needs both, and APPROVED must come from a different operator than
        // the requester, while CANCELLED may not.
        if (status == "PENDING") require(root.isNull("approvedBy") && root.isNull("resolvedAtEpochMs"))
        else {
            val approver = root.obj("approvedBy").text("id")
            require(root.number("resolvedAtEpochMs") > 0)
            require(status != "APPROVED" || approver != original.identity.operatorId) {
                "요청한 사람과 다른 책임자의 승인이 필요합니다."
            }
        }
        return AmmunitionFieldReceipt(original.commandId, status, raw)
    }

    fun sameOperation(left: AmmunitionFieldReceipt, right: AmmunitionFieldReceipt): Boolean {
        // A NOT_ACCEPTED receipt matches only another NOT_ACCEPTED receipt with the same content.
        if (left.status == "NOT_ACCEPTED" || right.status == "NOT_ACCEPTED")
            return left.status == right.status && sameJson(left.raw, right.raw)
        // Status, approver and resolution time are left out of the comparison, so a PENDING
        // receipt and its later APPROVED one count as the same operation. Every listed key must
        // exist in both, and item ids are compared as sets, so their order is ignored.
        val a = JSONObject(left.raw)
        val b = JSONObject(right.raw)
        return listOf("operationId", "action", "requestedBy", "createdAtEpochMs", "expiresAtEpochMs",
            "systemQuantity", "difference", "requestedFrom").all { canonical(a[it]) == canonical(b[it]) } &&
            a.getJSONArray("itemAssetIds").let { left -> (0 until left.length()).map(left::getString).toSet() } ==
            b.getJSONArray("itemAssetIds").let { right -> (0 until right.length()).map(right::getString).toSet() }
    }

    // Key-sorted maps and lists so JSON documents compare by content regardless of key order.
    private fun canonical(value: Any?): Any? = when (value) {
        is JSONObject -> value.keySet().sorted().associateWith { canonical(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { canonical(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }

    /**
     * Both strings must parse as JSON objects; otherwise the constructor throws instead of
     * returning false.
     */
    fun sameJson(left: String, right: String): Boolean =
        canonical(JSONObject(left)) == canonical(JSONObject(right))

    /**
     * Gathers keys() into a set so the exact-key checks can compare against set literals.
     */
    private fun JSONObject.keySet(): Set<String> = keys().asSequence().toSet()
}
