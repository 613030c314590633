package com.dorvonor.carrier.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver lets these labels fill row-scoped content slots, such as Material3 Button
 * content.
 */
internal val stoppedTripSaveRestoreText: @Composable RowScope.() -> Unit = { Text("중단된 운행 기록 저장 복구") }
internal val reviewResultsAgainText: @Composable RowScope.() -> Unit = { Text("정리 결과 다시 확인") }
internal val originalRequestResultText: @Composable RowScope.() -> Unit = { Text("원래 요청의 결과 확인") }
internal val resendSameRequestText: @Composable RowScope.() -> Unit = { Text("보관된 같은 요청 다시 보내기") }

internal val unexecutedRequestCleanupText: @Composable RowScope.() -> Unit = { Text("미실행 요청 정리") }
internal val carrierStartSubtitle: @Composable RowScope.() -> Unit = { Text("빈손 복귀 시작 · GPS 공유") }
internal val gpsSharingRetryText: @Composable RowScope.() -> Unit = { Text("복귀 GPS 공유 재개") }
internal val gpsTrackingPauseText: @Composable RowScope.() -> Unit = { Text("GPS 잠시 멈추기") }
internal val issuedQrOverlayText: @Composable RowScope.() -> Unit = { Text("출발지 A의 QR 촬영") }
internal val returnRouteCheckText: @Composable RowScope.() -> Unit = { Text("복귀 운행 마치기") }
internal val serverConfirmDoneText: @Composable () -> Unit = { Text("서버 확인 완료") }
internal val confirmText: @Composable RowScope.() -> Unit = { Text("확인") }
/**
 * Same wording as unexecutedRequestCleanupText, but without RowScope, so it fits slots that give
 * no row receiver.
 */
internal val unexecutedRequestReviewText: @Composable () -> Unit = { Text("미실행 요청 정리") }
/**
 * Unlike most labels here, this has no RowScope receiver, so it fits slots that give none. The
 * text says only whether the server ran this one request is rechecked; the return trip, B's
 * handover and stock stay unchanged.
 */
internal val serverReexecutionNoticeText: @Composable () -> Unit = { Text("서버가 이 요청을 실행했는지 다시 확인합니다.\n\n이미 실행됐다면 원래 영수증을 복구합니다. 실행되지 않았다면 해당 요청을 취소 확정한 뒤 새 요청을 만들 수 있게 합니다.\n\n복귀 운행 자체를 취소하는 기능이 아니며, B의 인수와 재고는 바뀌지 않습니다.") }
internal val afterConfirmCleanupText: @Composable RowScope.() -> Unit = { Text("확인 후 정리") }
internal val goBackText: @Composable RowScope.() -> Unit = { Text("돌아가기") }
