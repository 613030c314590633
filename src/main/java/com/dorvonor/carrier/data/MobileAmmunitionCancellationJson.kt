/*
 * Creates, rebuilds and checks cancel commands for an ammunition request stored on this device
 * while it is still pending. `draft` builds the cancel JSON from the current field snapshot and
 * passes it through `restore`. Fresh drafts and reloaded drafts therefore meet the same checks.
 * `settled` accepts a server result only once it is final and refers to the same operation as the
 * stored receipt.
 */
package com.dorvonor.carrier.data

import org.json.JSONObject
import java.util.UUID

internal object MobileAmmunitionCancellationJson {
    fun draft(snapshot: AmmunitionFieldSnapshot, original: StoredAmmunitionRequest, now: Long = System.currentTimeMillis()): AmmunitionCancelDraft {
        // A null receipt also fails, because null never equals "PENDING".
        require(snapshot.identity == original.original.identity && original.receipt?.status == "PENDING") {
            "이 기기에 보관한 본인의 승인 대기 요청만 취소할 수 있습니다."
        }
        // A stored cancellation must be resent as it is, not replaced by a new draft with a new
        // id.
        require(original.cancellation == null) { "이미 보관한 원래 취소 명령을 다시 사용해 주세요." }
        val positionId = JSONObject(original.original.requestBody).getString("expectedPositionId")
        // `singleOrNull` also yields null when several sites share the id, so duplicates fail too.
        val site = snapshot.sites.singleOrNull { it.id == positionId } ?: throw IllegalArgumentException("현재 거점 권한을 새로고침해 주세요.")
        val id = UUID.randomUUID().toString()
        return restore(
            original.original,
            id,
            now,
            JSONObject()
                .put("expectedOrganizationId", snapshot.identity.organizationId)
                .put("expectedAuthorityId", snapshot.identity.authorityId)
                .put("expectedPositionId", positionId)
                .put("commandId", id)
                .put("operationId", original.original.commandId)
                .put("principalId", snapshot.identity.principalId)
                .put("linkVersion", snapshot.linkVersion)
                .put("roleVersion", site.roleVersion)
                .put("physicalCountConfirmed", true)
                .toString()
        )
    }

    fun restore(original: AmmunitionDraft, id: String, createdAt: Long, raw: String): AmmunitionCancelDraft {
        // The round trip through `UUID` rejects non-canonical forms such as uppercase letters, and
        // the cancel id must differ from the original command id.
        require(UUID.fromString(id).toString() == id && id != original.commandId && createdAt > 0)
        // `toByteArray()` defaults to UTF-8, so the limit counts bytes, not characters.
        require(raw.toByteArray().size <= 8_192)
        val body = JSONObject(raw)
        val source = JSONObject(original.requestBody)
        // The key set must match exactly, so any extra key or missing key fails.
        require(body.keys().asSequence().toSet() == setOf("expectedOrganizationId","expectedAuthorityId","expectedPositionId","commandId","operationId","principalId","linkVersion","roleVersion","physicalCountConfirmed"))
        require(body.get("expectedOrganizationId") == original.identity.organizationId && body.get("expectedAuthorityId") == original.identity.authorityId
            && body.get("expectedPositionId") == source.getString("expectedPositionId") && body.get("commandId") == id
            && body.get("operationId") == original.commandId && body.get("principalId") == original.identity.principalId)
        listOf("linkVersion", "roleVersion").forEach { key ->
            val value = body.get(key)
            // Each value must be a whole number from 1 to 2^53−1, the largest integer a double
            // holds exactly. For example, 3.0 passes, while 3.5 fails because it differs from its
            // `toLong()` value of 3.
            require(value is Number && value.toDouble().isFinite() && value.toDouble() == value.toLong().toDouble() && value.toLong() in 1L..9_007_199_254_740_991L)
        }
        // Only a Boolean true passes; the string "true" fails.
        require(body.get("physicalCountConfirmed") == true)
        return AmmunitionCancelDraft(original.identity, id, original.commandId, createdAt, raw)
    }

    fun settled(raw: String, original: StoredAmmunitionRequest): AmmunitionFieldReceipt {
        val receipt = MobileAmmunitionJson.receipt(raw, original.original)
        require(receipt.status in setOf("APPROVED", "CANCELLED")) { "아직 승인 대기 중입니다. 보관한 취소 원문으로 다시 확인해 주세요." }
        val saved = requireNotNull(original.receipt)
        require(MobileAmmunitionJson.sameOperation(saved, receipt)) { "취소하려던 원래 대상과 다른 결과입니다. 원문을 보존해 주세요." }
        // If the stored receipt was already final, the new response must be the same JSON as the
        // stored one.
        if (saved.status in setOf("APPROVED", "CANCELLED")) {
            require(MobileAmmunitionJson.sameJson(saved.raw, raw))
        }
        return receipt
    }
}
