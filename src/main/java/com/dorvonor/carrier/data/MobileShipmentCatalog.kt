package com.dorvonor.carrier.data

data class MobileShipmentCatalog(
    val identity: MobileShipmentPageIdentity,
    val accountRequestId: String,
    val generation: Long = 0L,
    // Request cursors of the pages visited so far; the last one belongs to the current page.
    val cursors: List<String?> = emptyList(),
    val page: MobileShipmentPage? = null,
) {
    /**
     * One-based: 0 before any accepted page, 1 after a refresh, 2 after one NEXT.
     */
    val pageNumber: Int get() = cursors.size
    val hasPrevious: Boolean get() = cursors.size > 1

    fun request(direction: MobileShipmentPageDirection): MobileShipmentPageRequest {
        val cursor = when (direction) {
            MobileShipmentPageDirection.REFRESH -> null
            MobileShipmentPageDirection.NEXT -> page?.nextCursor ?: throw IllegalArgumentException("다음 페이지가 없습니다.")
            MobileShipmentPageDirection.PREVIOUS -> {
                require(hasPrevious) { "이전 페이지가 없습니다." }
                // The last cursor is the current page's, so the one before it fetches the previous
                // page.
                cursors[cursors.lastIndex - 1]
            }
        }
        return MobileShipmentPageRequest(identity, accountRequestId, generation, direction, cursor)
    }

    fun accept(request: MobileShipmentPageRequest, result: MobileShipmentPage): MobileShipmentCatalog {
        // The request must still match the current state, otherwise the result is stale.
        require(request == request(request.direction)) { "목록 조회 중 연결·업무계정 또는 페이지가 바뀌었습니다. 다시 확인해 주세요." }
        require(result.identity == identity && result.requestCursor == request.cursor)
        val visited = when (request.direction) {
            // Refresh starts over at the first page, whose cursor is null, dropping older history.
            MobileShipmentPageDirection.REFRESH -> listOf(null)
            MobileShipmentPageDirection.NEXT -> cursors + request.cursor
            MobileShipmentPageDirection.PREVIOUS -> cursors.dropLast(1)
        }
        // Reject a next cursor that points back into the visited history to avoid paging loops.
        require(result.nextCursor == null || result.nextCursor !in visited) { "서버의 다음 페이지가 반복됩니다. 현재 목록을 유지했습니다." }
        // Bumping generation makes every request built before this call fail the match check
        // above.
        return copy(generation = generation + 1, cursors = visited, page = result)
    }
}
