package com.dorvonor.carrier.ui

/** Texts of the custody work buttons; the same words as CustodyPrimaryActionLambdas' labels. */
object CarrierSafetyText {
    const val CUSTODY_REFRESH = "배송 상태 새로 확인"
    const val CUSTODY_ACCESS_REQUEST = "업무계정·권한 확인"
    const val CUSTODY_SCAN = "소형박스 라벨 촬영"
    const val CUSTODY_CONTINUE_SCAN = "소형박스 추가 촬영"
}
