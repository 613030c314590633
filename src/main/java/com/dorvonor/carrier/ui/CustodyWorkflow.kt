/*
 * Chooses the next custody action and its guidance text for a shipment, based on its status, its
 * load or receive permission, arrival verification and its latest attempt. custodyWorkAction and
 * custodyNextStep test conditions in the same order: pending attempt, RECEIVED, stored receipt,
 * unknown status, permission, arrival, then review. The first match wins, and an attempt from
 * another scope counts as absent.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.MobileAttempt
import com.dorvonor.carrier.data.MobileShipment

internal fun custodyWorkAction(
    shipment: MobileShipment,
    attempt: MobileAttempt?,
    arrivalVerified: Boolean,
): CustodyWorkAction {
    val currentAttempt = attempt.takeIf { it?.scope == shipment.scope }
    // This is checked before status, so an unresolved confirmation is recovered even when the
    // shipment already reads RECEIVED.
    if (currentAttempt?.pending == true) return CustodyWorkAction.RECOVER_CONFIRMATION
    if (shipment.status == "RECEIVED") return CustodyWorkAction.COMPLETE
    // && binds tighter than ||, so a RECEIVE receipt always forces REFRESH. A LOAD receipt forces
    // it only while the status is still BOUND; with IN_CUSTODY it falls through to the receiving
    // checks.
    if (currentAttempt?.receipt?.phase == "RECEIVE" ||
        currentAttempt?.receipt?.phase == "LOAD" &&
        shipment.status == "BOUND"
    ) return CustodyWorkAction.REFRESH
    if (shipment.status !in setOf("BOUND", "IN_CUSTODY")) return CustodyWorkAction.REFRESH
    val phase = if (shipment.status == "BOUND") {
        "LOAD"
    } else {
        "RECEIVE"
    }
    val permission = if (phase == "LOAD") shipment.load else shipment.receive
    if (!permission.allowed) return CustodyWorkAction.REQUEST_ACCESS
    if (phase == "RECEIVE" && !arrivalVerified) {
        return CustodyWorkAction.ARRIVAL
    }
    // A null attempt makes the first test true, and the short-circuit lets the later tests read
    // currentAttempt as non-null. An attempt for another phase, or one already confirmed or
    // receipted, also restarts at scanning.
    if (currentAttempt?.phase != phase ||
        currentAttempt.confirmation != null ||
        currentAttempt.receipt != null
    ) return CustodyWorkAction.SCAN_PACKS
    // The attempt here matches the phase and has no confirmation or receipt. Without a review
    // result it is recovered rather than rescanned.
    return if (currentAttempt.review != null) {
        CustodyWorkAction.CONFIRM
    } else {
        CustodyWorkAction.RECOVER_REVIEW
    }
}

/**
 * Restarting preparation demotes only the two review-stage actions to SCAN_PACKS. Every other
 * saved action, RECOVER_CONFIRMATION included, is returned unchanged.
 */
fun custodyPresentedAction(
    saved: CustodyWorkAction,
    prepareAgain: Boolean,
): CustodyWorkAction =
    if (
        prepareAgain &&
        saved in setOf(CustodyWorkAction.CONFIRM, CustodyWorkAction.RECOVER_REVIEW)
    ) {
        CustodyWorkAction.SCAN_PACKS
    } else {
        saved
    }

/**
 * activeStep is 0 for loading, 1 for missing receive permission or arrival, 2 for receiving, 3
 * once received and -1 for an unknown status.
 */
internal fun custodyNextStep(
    shipment: MobileShipment,
    attempt: MobileAttempt?,
    arrivalVerified: Boolean,
): CustodyNextStep {
    val currentAttempt = attempt?.takeIf { it.scope == shipment.scope }
    if (currentAttempt?.pending == true) {
        // Any pending phase other than LOAD is shown at receiving step 2.
        val phaseIndex = if (currentAttempt.phase == "LOAD") 0 else 2
        return CustodyNextStep(
            activeStep = phaseIndex,
            headline = "확정 결과를 먼저 확인하세요",
            detail = "요청은 보관되어 있습니다. 아래에서 원래 확정 결과를 확인하세요. 같은 상자를 새로 출고하거나 인수하지 마세요.",
            permanently = true,
        )
    }
    if (shipment.status == "RECEIVED") {
        return CustodyNextStep(
            activeStep = 3,
            headline = "인수가 확인된 배송입니다",
            detail = "서버에서 확인한 인수 기록입니다. 아래에서 보관된 영수증을 확인할 수 있습니다. GPS 종료·미전송 위치는 별도로 확인하세요.",
        )
    }
    if (currentAttempt?.receipt?.phase == "RECEIVE") {
        return CustodyNextStep(
            activeStep = 3,
            headline = "인수 영수증을 보관했습니다",
            detail = "인수는 확정됐습니다. 배송의 현재 상태를 다시 확인하고, 필요하면 저장된 영수증으로 완료 상태를 복구하세요.",
        )
    }
    if (currentAttempt?.receipt?.phase == "LOAD" &&
        shipment.status == "BOUND"
    ) {
        return CustodyNextStep(
            activeStep = 0,
            headline = "출고 영수증을 보관했습니다",
            detail = "출고는 확정됐습니다. 이 배송의 현재 상태를 다시 확인한 뒤 위치 공유를 시작하세요. 같은 상자를 다시 출고하지 마세요.",
            permanently = true,
        )
    }
    if (shipment.status !in setOf("BOUND", "IN_CUSTODY")) {
        return CustodyNextStep(
            activeStep = -1,
            headline = "배송 상태를 다시 확인하세요",
            detail = "현재 상태에서는 작업 단계를 안내할 수 없습니다. 이 배송의 현재 상태를 확인해 주세요.",
            permanently = true,
        )
    }
    val phase = if (shipment.status == "BOUND") {
        "LOAD"
    } else {
        "RECEIVE"
    }
    val permission = if (phase == "LOAD") shipment.load else shipment.receive
    if (!permission.allowed) {
        val permissionStep = if (phase == "LOAD") 0 else 1
        return CustodyNextStep(
            activeStep = permissionStep,
            headline = "담당 권한을 확인해 주세요",
            detail = "배송은 확인할 수 있지만 ${if (phase == "LOAD") "" else ""} 권한이 없습니다. " +
                "관제 담당자에게 이 배송의 거점 권한을 요청하세요.",
            permanently = true,
        )
    }
    if (phase == "RECEIVE" && !arrivalVerified) {
        return CustodyNextStep(
            activeStep = 1,
            headline = "도착하면 거점 QR을 스캔하세요",
            detail = "도착지의 단말에 표시된 QR을 촬영하세요. 도착 인증 후 상자와 수량을 확인합니다. GPS 도착만으로 재고는 바뀌지 않습니다.",
        )
    }
    // This uses the same condition as the CONFIRM branch of custodyWorkAction: matching phase, a
    // review, and no confirmation or receipt.
    val review = currentAttempt?.takeIf {
        it.phase == phase &&
            it.review != null &&
            it.confirmation == null &&
            it.receipt == null
    }
    if (review != null) {
        return CustodyNextStep(
            activeStep = if (phase == "LOAD") 0 else 2,
            headline = "상자와 수량을 대조하세요",
            detail = "서버 검토는 끝났지만 재고는 아직 바뀌지 않았습니다. 아래 명세와 실물을 대조한 뒤 확정해 주세요.",
        )
    }
    // Every earlier outcome of custodyWorkAction is already ruled out here, so this call yields
    // only RECOVER_REVIEW or SCAN_PACKS.
    if (custodyWorkAction(shipment, attempt, arrivalVerified) ==
        CustodyWorkAction.RECOVER_REVIEW
    ) {
        return CustodyNextStep(
            activeStep = if (phase == "LOAD") 0 else 2,
            headline = "상자 검토 결과를 확인하세요",
            detail = "검토 요청은 저장되어 있습니다. 서버에서 원래 결과를 확인한 뒤 이어서 진행하세요. 다시 촬영할 필요는 없습니다.",
            permanently = true,
        )
    }
    return if (phase == "LOAD") {
        CustodyNextStep(
            activeStep = 0,
            headline = "출고할 상자를 확인하세요",
            detail = "소형박스의 라벨을 하나씩 촬영하세요. 서버 검토 후 실물을 확인하고 출고를 확정합니다.",
        )
    } else {
        CustodyNextStep(
            activeStep = 2,
            headline = "인수할 상자를 확인하세요",
            detail = "이 배송의 거점 도착 인증이 있습니다. 소형박스 라벨을 촬영하고 수량을 확인해 인수를 확정하세요.",
        )
    }
}

/**
 * Any status outside the three known codes gets the fallback text.
 */
internal fun custodyStatusLabel(status: String): String =
    when (status) {
        "BOUND" -> ""
        "IN_CUSTODY" -> ""
        "RECEIVED" -> ""
        else -> "상태 확인 필요"
    }
