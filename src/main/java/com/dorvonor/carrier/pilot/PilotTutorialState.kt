/*
 * Runs a practice walkthrough of one delivery trip as an immutable state machine. act pairs the
 * current step with a user action and returns a new state: either the next step, or the same step
 * with a feedback message. stock and sharing are computed from the step alone, so callers read
 * them again after each act call instead of tracking counts themselves. Moving to a new step
 * builds a fresh state, which clears any earlier feedback.
 */
package com.dorvonor.carrier.pilot

data class PilotTutorialState(
    val step: PilotTutorialStep = PilotTutorialStep.ROUTE,
    val feedback: String = "",
) {
    /**
     * Counts change only at confirmation steps. 30 units move from source to carrying once
     * dispatch is confirmed (ARRIVAL onward), then from carrying to destination after receipt
     * (RETURN, SYNC and COMPLETE through the else branch). The total stays at 150 in every case.
     */
    val stock
        get(): PilotTutorialStock = when (step) {
            PilotTutorialStep.ROUTE,
            PilotTutorialStep.GPS,
            PilotTutorialStep.DISPATCH_QR,
            PilotTutorialStep.DISPATCH_CONFIRM,
            -> PilotTutorialStock(source = 100, destination = 50, carrying = 0)
            PilotTutorialStep.ARRIVAL,
            PilotTutorialStep.RECEIPT_CONFIRM,
            -> PilotTutorialStock(source = 70, destination = 50, carrying = 30)
            else -> PilotTutorialStock(source = 70, destination = 80, carrying = 0)
        }

    /**
     * True from DISPATCH_QR through RETURN. False for ROUTE, GPS, SYNC and COMPLETE.
     */
    val sharing: Boolean
        get() = step in setOf(
            PilotTutorialStep.DISPATCH_QR,
            PilotTutorialStep.DISPATCH_CONFIRM,
            PilotTutorialStep.ARRIVAL,
            PilotTutorialStep.RECEIPT_CONFIRM,
            PilotTutorialStep.RETURN,
        )

    /**
     * Only one action per step moves it forward. Every other pair keeps the step and sets
     * feedback, and so does any action on COMPLETE.
     */
    fun act(action: PilotTutorialAction): PilotTutorialState =
        when (step to action) {
            PilotTutorialStep.ROUTE to PilotTutorialAction.SELECT_ROUND_TRIP ->
                PilotTutorialState(PilotTutorialStep.GPS)

            PilotTutorialStep.GPS to PilotTutorialAction.SHARE_LOCATION ->
                PilotTutorialState(PilotTutorialStep.DISPATCH_QR)

            PilotTutorialStep.DISPATCH_QR to PilotTutorialAction.SCAN_DISPATCH ->
                PilotTutorialState(PilotTutorialStep.DISPATCH_CONFIRM)

            PilotTutorialStep.DISPATCH_CONFIRM to PilotTutorialAction.CONFIRM_DISPATCH ->
                PilotTutorialState(PilotTutorialStep.ARRIVAL)

            PilotTutorialStep.ARRIVAL to PilotTutorialAction.SCAN_DESTINATION ->
                PilotTutorialState(PilotTutorialStep.RECEIPT_CONFIRM)

            PilotTutorialStep.RECEIPT_CONFIRM to PilotTutorialAction.CONFIRM_RECEIPT ->
                PilotTutorialState(PilotTutorialStep.RETURN)

            PilotTutorialStep.RETURN to PilotTutorialAction.CONFIRM_EMPTY_RETURN ->
                PilotTutorialState(PilotTutorialStep.SYNC)

            PilotTutorialStep.SYNC to PilotTutorialAction.ACK_REMAINING ->
                PilotTutorialState(PilotTutorialStep.COMPLETE)

            else -> copy(feedback = when (step to action) {
                // Known mistakes get a specific explanation, and all other wrong actions get the
                // generic fallback. The stock never changes here because the step stays the same.
                PilotTutorialStep.ROUTE to PilotTutorialAction.REVERSE_ROUTE ->
                    "이번에는 A에서 30개를 가져가 B에 전달합니다. 출발지는 A, 도착지는 B로 선택해 주세요."
                PilotTutorialStep.GPS to PilotTutorialAction.SHARE_AS_DISPATCH ->
                    "위치 공유는 휴대폰의 위치만 보냅니다. A의 100개는 그대로예요. 출고 QR과 수량을 확인한 뒤 출고를 확정해야 30개가 운반 중으로 옮겨집니다."
                PilotTutorialStep.ARRIVAL to PilotTutorialAction.GPS_AS_RECEIPT ->
                    "GPS로 B 근처에 온 것은 알 수 있지만, 물품을 건넸는지는 알 수 없습니다. 아직 B는 50개, 운반 중은 30개입니다. B의 QR과 실제 전달 수량을 확인해 주세요."
                PilotTutorialStep.RETURN to PilotTutorialAction.RETURN_STOCK ->
                    "30개는 B에 전달했습니다. 빈손 복귀이므로 A에 더할 물품은 없습니다. A 70개 · B 80개 · 운반 중 0개를 유지합니다."
                PilotTutorialStep.SYNC to PilotTutorialAction.STOP_AS_SYNC ->
                    "GPS 수집은 끝났지만 미전송 2건이 남아 있습니다. 기존 기록의 서버 수신을 확인해야 마감할 수 있어요. 새 운행을 만들 필요는 없습니다."
                else -> "지금 화면의 동작부터 확인해 주세요. 연습 재고는 그대로입니다."
            })
        }
}
