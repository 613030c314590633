/*
 * Validates one page of shipment summaries received as JSON and turns it into a
 * MobileShipmentPage, then guards later steps that rely on that page. parse checks the size, the
 * exact key set, the authority, the device and the account, and the cursors before it builds the
 * items. Any failed require throws IllegalArgumentException, so a page is never partly accepted.
 * requireSelectedDetail and requireCurrentSelection run after a page has been accepted, to reject
 * a stale detail or a selection that has since changed.
 */
package com.dorvonor.carrier.data

import org.json.JSONObject

internal object MobileShipmentPageJson {
    const val PAGE_SIZE = 20
    const val MAX_BYTES = 256 * 1024
    const val MAX_CURSOR_LENGTH = 2048

    /**
     * The cursor is wrapped in a JSONObject so that the shared text check can validate it with a
     * MAX_CURSOR_LENGTH cap.
     */
    fun cursor(value: String): String =
        MobileCustodyJson.text(JSONObject().put("cursor", value), "cursor", MAX_CURSOR_LENGTH)

    fun parse(
        value: JSONObject,
        identity: MobileShipmentPageIdentity,
        requestCursor: String?,
    ): MobileShipmentPage {
        // The size is measured on the re-serialized UTF-8 bytes of the parsed object, not on the
        // raw response.
        require(value.toString().encodeToByteArray().size <= MAX_BYTES) {
            "배송 요약 응답이 너무 큽니다. 원래 보관 기록은 유지했습니다."
        }
        // The key set must match exactly, so both a missing key and an extra key reject the page.
        keys(value, setOf(
            "schemaVersion", "organizationId", "authorityId", "authority",
            "deviceId", "principalId", "observedAtEpochMs", "items", "nextCursor",
        ))
        MobileCustodyJson.number(value, "schemaVersion", 1, 1)
        val device = identity.device
        val authority = MobileAuthority(device.organizationId, device.authorityId, 1)
        MobileCustodyJson.sameAuthority(value, authority)
        require(MobileCustodyJson.text(value, "authority") == "CONFIGURED_CONTROL_SERVICE")
        require(
            MobileCustodyJson.text(value, "deviceId") == device.deviceId &&
                MobileCustodyJson.text(value, "principalId") == identity.principalId,
        ) { "다른 휴대폰·업무계정의 배송 목록입니다. 원래 기록은 유지했습니다." }
        // The request cursor is validated only so that it can throw, and the result is discarded.
        if (requestCursor != null) cursor(requestCursor)
        val observed = MobileCustodyJson.number(value, "observedAtEpochMs")
        val rawItems = value.getJSONArray("items")
        // An empty page is allowed, and a page of 21 items is rejected.
        require(rawItems.length() <= PAGE_SIZE)
        val items = List(rawItems.length()) { index ->
            val item = rawItems.getJSONObject(index)
            keys(item, setOf("binding", "status", "createdAtEpochMs"))
            val scope = MobileCustodyJson.scope(
                item.getJSONObject("binding"),
                device.serverOrigin,
                authority,
                device.deviceId,
            )
            val status = MobileCustodyJson.text(item, "status")
            require(status in setOf("BOUND", "IN_CUSTODY", "RECEIVED"))
            MobileShipmentSummary(scope, status, MobileCustodyJson.number(item, "createdAtEpochMs"))
        }
        // One repeated shipmentId rejects the whole page rather than just dropping the duplicate.
        require(items.map { it.scope.shipmentId }.distinct().size == items.size) {
            "같은 배송이 중복된 페이지입니다. 현재 목록을 유지했습니다."
        }
        val nextCursor = if (value.isNull("nextCursor")) null else cursor(value.getString("nextCursor"))
        // If the next cursor repeated the request cursor, paging would fetch the same page
        // forever.
        require(nextCursor == null || nextCursor != requestCursor)
        return MobileShipmentPage(identity, requestCursor, items, nextCursor, observed)
    }

    fun requireSelectedDetail(
        summary: MobileShipmentSummary,
        detail: MobileShipment,
    ): MobileShipment {
        require(detail.scope == summary.scope) {
            "목록과 상세의 원래 배송 정보가 다릅니다. 다시 조회해 주세요."
        }
        // The list position gives the progression: a summary at IN_CUSTODY (index 1) accepts a
        // RECEIVED detail (2) but rejects a BOUND detail (0).
        val order = listOf("BOUND", "IN_CUSTODY", "RECEIVED")
        require(summary.status in order && detail.status in order && order.indexOf(detail.status) >= order.indexOf(summary.status)) {
            "배송 상세 상태가 목록보다 이전입니다. 원래 기록을 보존하고 다시 확인해 주세요."
        }
        return detail
    }

    fun requireCurrentSelection(
        original: MobileShipmentCatalog,
        current: MobileShipmentCatalog?,
        accountRequestId: String?,
    ) {
        // The catalogs are compared by equals, and the account request id must also be unchanged.
        require(current == original && accountRequestId == original.accountRequestId) {
            "조회·저장 중 업무계정 또는 페이지가 바뀌었습니다. 보관한 원문은 유지하고 현재 선택은 바꾸지 않았습니다."
        }
    }

    private fun keys(json: JSONObject, expected: Set<String>) {
        require(json.keys().asSequence().toSet() == expected) {
            "지원하지 않는 배송 요약 형식입니다. 일부 목록을 정상으로 표시하지 않았습니다."
        }
    }

}
