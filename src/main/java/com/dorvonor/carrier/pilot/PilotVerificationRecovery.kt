/*
 * Rebuilds a QR success result from a server response that arrives after a pending verification
 * request, but only when that response describes the same run and one receipt for the pending
 * command_id; a missing pending request, any failed check or any malformed field gives null. The
 * second function decides whether a failed verification needs new proof: requests with a qr_token
 * defer to qrRequestMustBeRescanned, and all others match a fixed set of error codes.
 */
package com.dorvonor.carrier.pilot

import org.json.JSONObject

internal fun pilotRecoveredVerification(
    response: JSONObject,
    pending: JSONObject?,
): JSONObject? = if (pending == null) null else try {
    require(
        response.getString("schema_version") == "outdoor.pilot.v1" &&
            response.getBoolean("test_inventory"),
    )
    val run = response.getJSONObject("run")
    val commandId = pending.getString("command_id")
    require(commandId.isNotBlank() && run.getString("id") == pending.getString("run_id"))
    val receipts = run.getJSONArray("receipts")
    val receipt = (0 until receipts.length())
        .map { receipts.getJSONObject(it) }
        .single { it.optString("command_id") == commandId }
    val kind = receipt.getString("kind")
    require(kind in setOf("HANDOFF", "RETURN", "VISIT"))
    require(receipt.getInt("quantity") == pending.getInt("confirm_quantity"))
    // A HANDOFF receipt must carry quantity 30, and a RETURN or VISIT must carry 0, on top of
    // matching the pending confirm_quantity; for example, a RETURN with confirm_quantity 30 is
    // rejected.
    require(receipt.getInt("quantity") == when (kind) {
        "HANDOFF" -> 30
        else -> 0
    })
    require(receipt.getLong("at") > 0 && receipt.getLong("sequence") > 0)
    val visits = run.getJSONArray("visits")
    val visitIndex = (0 until visits.length()).single {
        visits.getJSONObject(it).getString("id") == receipt.getString("visit_id")
    }
    require(visits.getJSONObject(visitIndex).getString("kind") == kind)
    // The matched visit must already lie behind the run's next_visit cursor, so a visit at index 2
    // needs next_visit of 3 or more.
    require(run.getInt("next_visit") > visitIndex)
    PilotQrSuccess.visit(response, commandId)
} catch (_: Throwable) {
    // 검증에 실패하거나 응답 형식이 맞지 않으면 복구 결과를 돌려주지 않는다.
    null
}

internal fun pilotVerificationNeedsNewProof(
    request: JSONObject,
    code: String,
): Boolean = when {
    request.has("qr_token") -> qrRequestMustBeRescanned(code)
    else -> code in setOf(
        "CODE_INVALID",
        "CODE_EXPIRED",
        "CODE_LOCKED",
        "CHALLENGE_MISMATCH",
        "OUTSIDE_STOP",
        "GPS_STALE",
        "GPS_INACCURATE",
        "GPS_WAIT",
        "NEW_LOCATION_REQUIRED",
    )
}
