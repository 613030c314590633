/*
 * Turns server replies into notice JSON objects with id, title, detail and time fields, for a demo
 * scan, a dispatch or a visit receipt. Each builder checks that the reply matches the expected
 * purpose, run or command, and throws if it does not. Visit notices also carry the run id, so
 * refreshed can rebuild them from a later reply.
 */
package com.dorvonor.carrier.pilot

import org.json.JSONObject

/** Builds QR success notice JSON from server replies. */
object PilotQrSuccess {
    const val KEY = "qr_success_notice"
    private fun notice(id: String, title: String, detail: String, at: Long) = JSONObject()
        .put("id", id).put("title", title).put("detail", detail).put("at", at)

    fun demo(reply: JSONObject): JSONObject {
        // optBoolean gives false for a missing flag, so any reply that is not verified with
        // purpose DEMO throws IllegalArgumentException.
        require(reply.optBoolean("verified") && reply.optString("purpose") == "DEMO")
        val at = reply.getLong("server_time")
        return notice("demo-$at", "QR 인식 시험 성공",
            "서버가 QR을 확인했습니다.\n출고·인계는 처리하지 않았으며 GPS와 재고는 그대로입니다.\n\n" +
            "실제 출고는 ‘출고 QR 스캔’에서 진행해 주세요.", at)
    }

    fun dispatch(reply: JSONObject, runId: String): JSONObject {
        val run = reply.getJSONObject("run")
        // A reply for a different run throws instead of producing a notice.
        require(run.getString("id") == runId)
        val origin = run.getJSONObject("origin").getString("label")
        return notice("dispatch-$runId", "출고가 반영되었습니다",
            "$origin\n시험 물품 30개 출고를 서버에서 확인했습니다.\n\nGPS 자동 공유를 시작합니다. 운행 화면에서 GPS·서버 수신 시각을 확인해 주세요.",
            run.getLong("started_at"))
    }

    fun visit(reply: JSONObject, commandId: String): JSONObject {
        val run = reply.getJSONObject("run")
        val receipts = (0 until run.getJSONArray("receipts").length()).map { run.getJSONArray("receipts").getJSONObject(it) }
        // single throws unless exactly one receipt has this command id.
        val receipt = receipts.single { it.getString("command_id") == commandId }
        val title = when (receipt.getString("kind")) {
            "HANDOFF" -> "30개 인계 완료"
            "RETURN" -> "복귀 인증 완료"
            else -> "경유 인증 완료"
        }
        // For ACTIVE, next_visit is used as an index into visits to name the next point.
        val next = when (run.optString("status")) {
            "ACTIVE" -> run.getJSONArray("visits")
                .getJSONObject(run.getInt("next_visit")).getJSONObject("point").getString("label")
                .let { "다음 지점: $it" }
            "COMPLETE" -> "운행 종료와 서버 동기화가 완료됐습니다."
            else -> "남은 GPS 기록을 전송하고 있습니다. ‘운행 완료’ 표시까지 확인해 주세요."
        }
        return notice(commandId, title,
            "서버에서 인증 결과를 확인했습니다.\n" +
            "A ${run.getInt("source_stock")}개 · B ${run.getInt("destination_stock")}개 · 운반 중 ${run.getInt("in_custody")}개\n\n$next",
            receipt.getLong("at")).put("run_id", run.getString("id"))
    }

    /**
     * A null response, or any failure inside such as a different run id or a missing receipt or
     * field, returns the stored notice unchanged; otherwise the notice is rebuilt from the newer
     * reply.
     */
    fun refreshed(stored: JSONObject, response: JSONObject?): JSONObject = runCatching {
        if (response == null) return stored
        val run = response.getJSONObject("run")
        require(stored.has("run_id") && stored.getString("run_id") == run.getString("id"))
        visit(response, stored.getString("id"))
    }.getOrDefault(stored)
}
