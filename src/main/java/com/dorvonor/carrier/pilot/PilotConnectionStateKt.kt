/*
 * Maps connection, trip and GPS timing inputs to a single status. The first matching branch wins,
 * so earlier cases hide later ones.
 */
@file:JvmName("PilotConnectionStateKt")

package com.dorvonor.carrier.pilot

internal fun pilotConnectionState(
    connected: Boolean,
    planning: Boolean,
    status: String?,
    collecting: Boolean,
    manual: Boolean,
    capturedAt: Long,
    receivedAt: Long,
    now: Long,
    pending: Int,
): PilotConnectionState = when {
    !connected -> PilotConnectionState("휴대폰 연결 필요", "연결 번호를 입력하면 배송을 준비할 수 있습니다.", false)
    // Manual sharing skips the planning, completion and finishing states and falls through to the
    // GPS checks.
    planning && !manual -> PilotConnectionState(
        "출고 준비",
        "경로 확인 → 출발지 QR → 수량 확인 순서로 시작하세요.",
        false,
    )
    status == "COMPLETE" && !manual -> PilotConnectionState(
        "운행 완료",
        "인계와 위치 기록의 서버 확인을 마쳤습니다.",
        false,
    )
    status == "FINISHING" && !manual -> PilotConnectionState(
        "마지막 기록 전송 중",
        "도착 인증은 완료됐습니다. 미전송 ${pending}건의 확인을 기다립니다.",
        true,
    )
    !collecting -> PilotConnectionState(
        "위치 기록 일시 중지",
        "기존 기록은 유지됩니다. GPS 계속하기를 눌러 주세요.",
        true,
    )
    capturedAt == 0L -> PilotConnectionState(
        "위치 갱신 확인 필요",
        "첫 위치의 서버 수신을 기다립니다.",
        true,
    )
    // Both the capture and the server receipt must be 0 to 60 seconds old. With now at 100,000 and
    // capturedAt at 30,000, the age is 70,000 ms, so the status is stale. Timestamps ahead of now
    // also count as stale.
    capturedAt < 0L || receivedAt <= 0L ||
        now - capturedAt !in 0L..60_000L || now - receivedAt !in 0L..60_000L -> PilotConnectionState(
        "위치 갱신 확인 필요",
        "최근 위치의 서버 수신이 확인되지 않았습니다. GPS와 인터넷을 확인해 주세요.",
        true,
    )
    else -> PilotConnectionState(
        if (manual) "출고 전 위치 공유 중" else "위치 수신 정상",
        "GPS 측정과 서버 수신을 모두 확인했습니다." +
            if (pending > 0) " · 미전송 ${pending}건" else "",
        false,
    )
}
