/*
 * User-facing scan prompts; QrScanGuidance picks one from the decode count and elapsed time.
 */
package com.dorvonor.carrier.domain

enum class QrScanHint(val message: String) {
    SEARCHING("QR을 찾고 있습니다. 잠시 흔들리지 않게 비춰 주세요."),
    ADJUST_DISTANCE("QR 네 모서리와 흰 여백이 모두 보이도록 거리를 조절해 주세요. QR 정면에서 비추면 더 잘 읽힙니다."),
    HOLD_STEADY("QR을 찾았습니다. 잠시 그대로 비춰 주세요."),
    ONE_CODE("QR이 여러 개 보입니다. 확인할 QR 하나만 비춰 주세요."),
}
