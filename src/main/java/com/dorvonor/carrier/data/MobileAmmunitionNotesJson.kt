/*
 * Builds a note command for an open case and checks drafts and server replies field by field.
 * draft fills the body with a fresh command id and passes it through restore, so new and stored
 * drafts get the same checks. restore needs the exact key set, matching identity and well-formed
 * values before it wraps the stored body string. receipt checks a reply against that draft: the
 * status picks one extra key, the identity and echoed request must match, and an accepted reply
 * must repeat the command, case and note. Any failed check throws instead of returning.
 */
package com.dorvonor.carrier.data

import org.json.JSONObject
import java.util.UUID

/** Builds ammunition case note commands and validates stored drafts and server results. */
object MobileAmmunitionNotesJson {
    /**
     * A stored body must have exactly these keys, with none missing and none extra.
     */
    private val fields = setOf("expectedOrganizationId", "expectedAuthorityId", "expectedPositionId", "commandId", "principalId", "linkVersion", "roleVersion", "caseId", "note")
    /**
     * Base keys of every reply; receipt adds one more key, chosen by status.
     */
    private val resultFields = setOf("schemaVersion", "status", "commandId", "organizationId", "authorityId", "principalId", "deviceId", "positionId", "originalRequest")
    /**
     * One alphanumeric, then up to 95 of alphanumerics or . _ : -, so 1 to 96 chars.
     */
    private val id = Regex("[A-Za-z0-9][A-Za-z0-9._:-]{0,95}")

    private fun keys(value: JSONObject) = value.keys().asSequence().toSet()
    private fun text(value: JSONObject, key: String, max: Int = 200): String {
        // Only a real JSON string passes, because a number is not coerced to text.
        val output = value.get(key) as? String ?: throw IllegalArgumentException("Failed requirement.")
        // Rejects padding, control chars and UTF-16 surrogates, so characters outside the BMP such
        // as emoji fail.
        require(output.isNotBlank() && output == output.trim() && output.length <= max && output.none { it.code < 32 || it.code in 0x7F..0x9F || it.code in 0xD800..0xDFFF })
        return output
    }
    // Positive whole number within the range that JSON doubles represent exactly.
    private fun number(value: JSONObject, key: String): Long {
        val output = (value.get(key) as? Number)?.toDouble() ?: throw IllegalArgumentException("Failed requirement.")
        // For example 3.0 passes; 2.5 fails because toLong truncates it to 2; 0 fails the lower
        // bound.
        require(output.isFinite() && output >= 1 && output < 9_007_199_254_740_992.0 && output == output.toLong().toDouble())
        return output.toLong()
    }
    private fun originalId(value: JSONObject, key: String): String {
        // The round trip rejects non-canonical forms: toString is lowercase and padded, so
        // uppercase hex fails.
        val output = text(value, key, 128); require(UUID.fromString(output).toString() == output); return output
    }

    fun draft(model: AmmunitionFieldSnapshot, selected: AmmunitionCaseRow, note: String, now: Long = System.currentTimeMillis()): AmmunitionNoteDraft {
        // Only OPEN cases take a note; every other status throws.
        require(selected.status == "OPEN") { "해결한 조사에는 새 노트를 작성할 수 없습니다." }
        // Exactly one site must match; zero or duplicate matches both throw.
        val site = model.sites.singleOrNull { it.id == selected.positionId } ?: throw IllegalArgumentException("현재 담당자의 조사 거점을 확인해 주세요.")
        val body = JSONObject()
            .put("expectedOrganizationId", model.identity.organizationId)
            .put("expectedAuthorityId", model.identity.authorityId)
            .put("expectedPositionId", site.id)
            .put("commandId", UUID.randomUUID().toString())
            .put("principalId", model.identity.principalId)
            .put("linkVersion", model.linkVersion)
            .put("roleVersion", site.roleVersion)
            .put("caseId", selected.id)
            .put("note", note)
        // Running the body through restore means a blank or over-200-char note fails here, as it
        // would on reload.
        return restore(model.identity, body.getString("commandId"), now, body.toString())
    }

    fun restore(identity: AmmunitionIdentity, commandId: String, createdAt: Long, requestBody: String): AmmunitionNoteDraft {
        // The limit counts UTF-8 bytes, not chars; a Korean syllable takes three.
        require(createdAt > 0 && requestBody.toByteArray(Charsets.UTF_8).size <= 8_192)
        val body = JSONObject(requestBody)
        require(keys(body) == fields && originalId(body, "commandId") == commandId)
        require(text(body, "expectedOrganizationId", 128) == identity.organizationId && originalId(body, "expectedAuthorityId") == identity.authorityId && text(body, "principalId", 128) == identity.principalId)
        require(id.matches(text(body, "expectedPositionId", 96)))
        // These calls only validate; their values are dropped.
        originalId(body, "caseId"); number(body, "linkVersion"); number(body, "roleVersion"); text(body, "note")
        // Keeps the original string, not a reserialized body, so later comparisons see the stored
        // text.
        return AmmunitionNoteDraft(identity, commandId, createdAt, requestBody)
    }

    fun receipt(raw: String, original: AmmunitionNoteDraft): AmmunitionNoteReceipt {
        require(raw.toByteArray(Charsets.UTF_8).size <= 16_384)
        val body = JSONObject(raw); val request = JSONObject(original.requestBody)
        val status = text(body, "status")
        // ACCEPTED_NOTE needs "receipt" and NOT_ACCEPTED_NOTE needs "closedAtEpochMs"; a reply
        // with both fails the key check.
        require(status in setOf("ACCEPTED_NOTE", "NOT_ACCEPTED_NOTE") && keys(body) == resultFields + if (status == "ACCEPTED_NOTE") "receipt" else "closedAtEpochMs")
        require(number(body, "schemaVersion") == 1L && originalId(body, "commandId") == original.commandId)
        // deviceId is checked only here, since the draft body has none; positionId must equal the
        // draft's expectedPositionId.
        require(text(body, "organizationId", 128) == original.identity.organizationId && originalId(body, "authorityId") == original.identity.authorityId && text(body, "principalId", 128) == original.identity.principalId && text(body, "deviceId", 128) == original.identity.deviceId && text(body, "positionId", 128) == text(request, "expectedPositionId", 128))
        // The echoed request must match the stored body under MobileAmmunitionJson.sameJson.
        require(MobileAmmunitionJson.sameJson(body.getJSONObject("originalRequest").toString(), original.requestBody)) { "보관한 원래 조사 노트와 다른 결과입니다." }
        if (status == "ACCEPTED_NOTE") {
            val receipt = body.getJSONObject("receipt")
            require(keys(receipt) == setOf("commandId", "caseId", "note", "author", "createdAtEpochMs"))
            require(originalId(receipt, "commandId") == original.commandId && originalId(receipt, "caseId") == originalId(request, "caseId") && text(receipt, "note") == text(request, "note"))
            // The author must be the operator, not the principal; displayName and the timestamp
            // are only format-checked.
            val author = receipt.getJSONObject("author"); require(keys(author) == setOf("id", "displayName") && text(author, "id", 128) == original.identity.operatorId); text(author, "displayName"); number(receipt, "createdAtEpochMs")
        } else number(body, "closedAtEpochMs")
        // Returns the raw reply text unchanged.
        return AmmunitionNoteReceipt(status, raw)
    }
}
