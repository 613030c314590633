/*
 * Holds a custody lesson as an immutable state. Through choose, the expected action for the
 * current stage moves to the next stage in declaration order, two known mistakes add feedback
 * without advancing, and any other action changes nothing. The stock and pending counts depend on
 * the stage alone.
 */
package com.dorvonor.carrier.ui

data class CustodyLessonState(
    val stage: CustodyLessonStage = CustodyLessonStage.ASSIGNMENT,
    val feedback: String? = null
) {
    val stock: LessonStock
        get() = when (stage) {
            // In every branch the three figures sum to 150. At TRAVEL, 30 moves from the first
            // figure to the second, and at SYNC it moves on to the third.
            CustodyLessonStage.ASSIGNMENT, CustodyLessonStage.SCAN, CustodyLessonStage.LOAD -> LessonStock(100, 0, 50)
            CustodyLessonStage.TRAVEL, CustodyLessonStage.ARRIVAL, CustodyLessonStage.RECEIVE -> LessonStock(70, 30, 50)
            CustodyLessonStage.SYNC, CustodyLessonStage.COMPLETE -> LessonStock(70, 0, 80)
        }

    val pendingLocations: Int
        get() = if (stage == CustodyLessonStage.SYNC) 2 else 0

    fun choose(action: CustodyLessonAction): CustodyLessonState {
        // This is checked before the expected-action match. GPS_AS_RECEIPT is never an expected
        // action, so outside these three stages it leaves the state unchanged.
        if (action == CustodyLessonAction.GPS_AS_RECEIPT &&
            stage in setOf(CustodyLessonStage.TRAVEL, CustodyLessonStage.ARRIVAL, CustodyLessonStage.RECEIVE)
        ) {
            return copy(
                feedback = "위치만으로는 물품을 건넸는지 알 수 없습니다. 도착지 QR을 확인하고, 상자와 수량을 대조해 인수를 확정해 주세요. 운반 중 30개는 아직 그대로입니다."
            )
        }
        if (stage == CustodyLessonStage.SYNC && action == CustodyLessonAction.STOP_AS_SYNC) {
            return copy(
                feedback = "위치 공유를 꺼도 미전송 기록이 사라지지는 않습니다. 인수는 이미 완료됐으니 다시 처리하지 말고, 남은 위치 2건의 서버 수신을 확인하세요."
            )
        }

        val expected = when (stage) {
            CustodyLessonStage.ASSIGNMENT -> CustodyLessonAction.OPEN_ASSIGNMENT
            CustodyLessonStage.SCAN -> CustodyLessonAction.REVIEW_BOXES
            CustodyLessonStage.LOAD -> CustodyLessonAction.CONFIRM_LOAD
            CustodyLessonStage.TRAVEL -> CustodyLessonAction.ARRIVE
            CustodyLessonStage.ARRIVAL -> CustodyLessonAction.SCAN_STATION
            CustodyLessonStage.RECEIVE -> CustodyLessonAction.CONFIRM_RECEIVE
            CustodyLessonStage.SYNC -> CustodyLessonAction.ACK_REMAINING
            CustodyLessonStage.COMPLETE -> null
        }
        // A wrong action returns this same state and keeps any earlier feedback. At COMPLETE the
        // expected action is null, so every action stops here and the ordinal + 1 lookup is never
        // reached.
        if (action != expected) return this
        // Building a fresh state clears any feedback left by an earlier mistake.
        return CustodyLessonState(CustodyLessonStage.entries[stage.ordinal + 1])
    }

    companion object {
        /** Unknown or missing stage names fall back to the first stage. */
        fun restore(value: String?): CustodyLessonState =
            CustodyLessonState(CustodyLessonStage.entries.firstOrNull { it.name == value } ?: CustodyLessonStage.ASSIGNMENT)
    }
}
