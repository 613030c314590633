/*
 * Builds the cancel request for a pending return command, checks a stored cancel body against its
 * draft, and parses the server's answer to a cancellation. prepare writes the eight request fields
 * from the draft and passes the result through restore, so a new body and one read back from
 * storage go through the same checks. restore first requires that the draft still rebuilds from
 * its own body. It then requires the cancel body to carry exactly the eight keys, each equal to
 * the draft's value. outcome rebuilds the expected request with prepare, then matches the
 * response's action, command id and body hash to it, and requires a receipt or a cancellation as
 * its status demands.
 */
package com.dorvonor.carrier.data

import java.security.MessageDigest
import org.json.JSONObject

/**
 * Cancel request and outcome for a pending return command. The request names the command by id,
 * action and the SHA-256 of its exact request body, so the same draft always gives the same body.
 */
internal object MobileReturnCancellationJson {
    /**
     * The exact key set a cancel body must have: one extra or missing key fails restore, even if
     * every listed value matches.
     */
    private val requestKeys = setOf(
        "expectedOrganizationId", "expectedAuthorityId", "shipmentId", "journeyId", "sessionId",
        "commandId", "action", "requestBodySha256",
    )

    /**
     * The hash is taken over the draft's stored requestBody as UTF-8, so two drafts with the same
     * fields but differently formatted bodies get different cancel bodies.
     */
    fun prepare(original: MobileReturnCommandDraft): MobileReturnCancelDraft = restore(
        JSONObject()
            .put("expectedOrganizationId", original.context.scope.organizationId)
            .put("expectedAuthorityId", original.context.scope.authorityId)
            .put("shipmentId", original.context.scope.shipmentId)
            .put("journeyId", original.context.plan.journeyId)
            .put("sessionId", original.sessionId)
            .put("commandId", original.commandId)
            .put("action", original.action.name)
            .put("requestBodySha256", sha256(original.requestBody))
            .toString(),
        original,
    )

    /**
     * Every check throws IllegalArgumentException through require, so a body that does not belong
     * to this draft is rejected before any MobileReturnCancelDraft exists.
     */
    fun restore(requestBody: String, original: MobileReturnCommandDraft): MobileReturnCancelDraft {
        // The original must still rebuild from its own body before a cancellation can name it.
        require(
            MobileReturnJson.restoreCommand(
                original.requestBody, original.action, original.context, original.expectedSession,
            ) == original,
        )
        val value = MobileReturnJson.objectValue(requestBody)
        require(value.keys().asSequence().toSet() == requestKeys) { "지원하지 않는 복귀 취소 형식입니다. 원래 요청은 보존해 주세요." }
        val scope = original.context.scope
        // text caps ordinary fields at 128 characters and the hash at 64, the length of a hex
        // SHA-256; the hash is then recomputed from the draft rather than trusted from the body.
        require(
            text(value, "expectedOrganizationId") == scope.organizationId &&
                text(value, "expectedAuthorityId") == scope.authorityId &&
                text(value, "shipmentId") == scope.shipmentId &&
                text(value, "journeyId") == original.context.plan.journeyId &&
                text(value, "sessionId") == original.sessionId &&
                text(value, "commandId") == original.commandId &&
                text(value, "action") == original.action.name &&
                text(value, "requestBodySha256", 64) == sha256(original.requestBody),
        ) { "원래 복귀 요청과 다른 취소 원문입니다." }
        return MobileReturnCancelDraft(original, requestBody)
    }

    /**
     * Calling prepare first makes outcome fail whenever the draft no longer rebuilds from its own
     * body, so a response is never matched against a draft that fails that check.
     */
    fun outcome(raw: String, original: MobileReturnCommandDraft): MobileReturnCancelOutcome {
        // Stored cancel bodies are checked the same way before any response is matched.
        val request = prepare(original)
        val value = MobileReturnJson.objectValue(raw, 69_632)
        require(
            value.keys().asSequence().toSet() ==
                setOf("schemaVersion", "status", "action", "commandId", "requestBodySha256", "receipt", "cancellation"),
        ) { "지원하지 않는 복귀 취소 결과입니다. 원래 요청은 보존해 주세요." }
        MobileCustodyJson.number(value, "schemaVersion", 1, 1)
        // valueOf throws IllegalArgumentException for any name outside the enum, so an unknown
        // status or action fails the whole parse.
        val status = MobileReturnCancelStatus.valueOf(text(value, "status"))
        val action = MobileReturnAction.valueOf(text(value, "action"))
        val commandId = text(value, "commandId")
        val bodySha256 = text(value, "requestBodySha256", 64)
        // The expected hash is read back from the prepared request body, which holds sha256 of the
        // draft's body, so this compares against the same value restore checked.
        require(
            action == original.action && commandId == original.commandId &&
                bodySha256 == JSONObject(request.requestBody).getString("requestBodySha256"),
        ) { "원래 복귀 요청과 다른 취소 결과입니다." }
        // CONFIRMED means the command had already run and carries its receipt; CANCELLED means it
        // never will and carries the cancellation instead.
        val receipt = if (value.isNull("receipt")) null
        else MobileReturnJson.receipt(value.getJSONObject("receipt").toString(), original)
        val cancellation = if (value.isNull("cancellation")) null
        else cancellation(value.getJSONObject("cancellation"), original, bodySha256)
        // The when has no else branch, so CONFIRMED and CANCELLED are every status; a response
        // with both parts or neither fails here.
        require(
            when (status) {
                MobileReturnCancelStatus.CONFIRMED -> receipt != null && cancellation == null
                MobileReturnCancelStatus.CANCELLED -> receipt == null && cancellation != null
            },
        )
        return MobileReturnCancelOutcome(status, action, commandId, bodySha256, receipt, cancellation, raw)
    }

    /**
     * Checks the cancellation part of a CANCELLED response and builds the record from the draft's
     * own context, session, action and command id, keeping only the owner, the time and the raw
     * JSON from the server.
     */
    private fun cancellation(
        value: JSONObject,
        original: MobileReturnCommandDraft,
        bodySha256: String,
    ): MobileReturnCancellation {
        require(value.keys().asSequence().toSet() == setOf("sessionId", "owner", "cancelledAtEpochMs"))
        val owner = value.getJSONObject("owner").let {
            require(it.keys().asSequence().toSet() == setOf("principalId", "deviceId", "actorSessionId"))
            MobileJourneyOwner(text(it, "principalId"), text(it, "deviceId"), text(it, "actorSessionId"))
        }
        // Only the account and phone that drafted the command may have cancelled it.
        require(
            text(value, "sessionId") == original.sessionId &&
                owner.principalId == original.context.principalId &&
                owner.deviceId == original.context.scope.deviceId,
        )
        val cancelledAt = MobileCustodyJson.number(value, "cancelledAtEpochMs")
        // A cancellation stamped before the return plan was made is rejected, e.g. plannedAt 1000
        // with cancelledAt 999 fails.
        require(cancelledAt >= original.context.plan.plannedAtEpochMs)
        return MobileReturnCancellation(
            original.context, original.sessionId, original.action, original.commandId, bodySha256,
            owner, cancelledAt, value.toString(),
        )
    }

    /**
     * Every string read in this object goes through MobileCustodyJson.text with a default cap of
     * 128 characters.
     */
    private fun text(value: JSONObject, key: String, max: Int = 128) = MobileCustodyJson.text(value, key, max)

    /**
     * Lowercase hex with two characters per byte, e.g. byte 0x0a becomes "0a", so the 32-byte
     * digest is always 64 characters, the cap used for requestBodySha256.
     */
    private fun sha256(raw: String) = MessageDigest.getInstance("SHA-256")
        .digest(raw.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
