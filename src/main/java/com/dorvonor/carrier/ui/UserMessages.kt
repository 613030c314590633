/*
 * Holds fixed user-facing texts as compile-time constants, so callers inline them. Each constant
 * names one outcome of recovering a stored station verification: proof restored, restore failed,
 * request blocked, credential changed, identity missing, request queued, request purged, and
 * cleanup failed.
 */
package com.dorvonor.carrier.ui

/** Messages of the delivery recovery panel. */
internal object UserMessages {
    const val RECOVERY_PROOF_SAVED =
        "이전 배송의 도착 인증을 복구했습니다. 물품을 실제로 전달했다면 완료 확인으로 이어가세요."
    const val RECOVERY_PROOF_SAVE_FAILED =
        "도착 인증을 확인하거나 저장하지 못했습니다. 요청은 보존했으니 현재 거점 QR을 다시 촬영해 주세요."
    const val RECOVERY_INTERNAL_BLOCKED =
        "이 인증 요청은 운송 정보가 없어 서버에 다시 보낼 수 없습니다. 보관한 뒤 현재 거점 QR로 다시 인증해 주세요."
    const val RECOVERY_CREDENTIAL_CHANGED =
        "연결 또는 휴대폰 승인이 바뀌어 실행하지 않았습니다. 이전 배송을 다시 확인해 주세요."
    const val RECOVERY_IDENTITY_MISSING =
        "인증 요청의 운송 정보가 없어 처리할 수 없습니다. 관리자에게 확인해 주세요."
    const val RECOVERY_INTERNAL_QUEUED =
        "인증 요청을 정리했습니다. 현재 거점 QR로 도착을 다시 인증해 주세요."
    const val RECOVERY_INTERNAL_PURGED = "인증 요청을 정리했습니다."
    const val RECOVERY_INTERNAL_UPDATE_FAILED =
        "인증 요청을 정리하지 못했습니다. 요청은 그대로 보존했습니다."
}
