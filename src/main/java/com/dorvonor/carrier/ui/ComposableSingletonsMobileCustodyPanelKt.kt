/*
 * Holds ready-made composable lambdas that each show one fixed Korean string for a mobile custody
 * panel: button labels, a dialog title and body, an input label and a loading notice. Most take a
 * RowScope receiver, so they fit a row-scoped content slot such as a button's. The rest are plain
 * composables for slots without one. Because each is a val in an object, every lambda is built
 * once and reused on every recomposition.
 */
package com.dorvonor.carrier.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("unused")
internal object ComposableSingletonsMobileCustodyPanelKt {
    /**
     * Dialog body. It says the original request and receipts are kept, and that only an admin
     * linking the existing personal account restores earlier requests. It then asks whether to
     * send a new approval request.
     */
    internal val reapprovalText: @Composable () -> Unit = {
        Text(
            text = "원래 요청과 영수증은 지우지 않습니다. 관리자가 기존 본인 계정으로 연결해야 이전 요청을 복구할 수 있습니다. 새 승인 요청을 보낼까요?",
        )
    }

    internal val reapprovalTitle: @Composable () -> Unit = {
        Text(text = "업무계정 재승인")
    }

    /**
     * Shows the same text as roleGuideBackLabel, but the two are separate values, so editing one
     * leaves the other unchanged.
     */
    internal val backLabel: @Composable RowScope.() -> Unit = {
        Text(text = "돌아가기")
    }

    internal val newApprovalRequestLabel: @Composable RowScope.() -> Unit = {
        Text(text = "새 승인 요청")
    }

    internal val roleGuideBackLabel: @Composable RowScope.() -> Unit = {
        Text(text = "돌아가기")
    }

    internal val checkAndConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(text = "실물 확인 · 확정")
    }

    internal val checkShipmentStatusLabel: @Composable RowScope.() -> Unit = {
        Text(text = "이 배송의 현재 상태 확인")
    }

    /**
     * Label for sending the original confirmation request again, unchanged.
     */
    internal val resendConfirmationLabel: @Composable RowScope.() -> Unit = {
        Text(text = "원래 확정 요청 그대로 다시 보내기")
    }

    /**
     * Label for reconciling the reasons confirmation is refused with the server.
     */
    internal val reconcileRefusalLabel: @Composable RowScope.() -> Unit = {
        Text(text = "확정 불가 사유 서버 대사")
    }

    internal val clearScansLabel: @Composable RowScope.() -> Unit = {
        Text(text = "촬영 목록 비우고 다시 준비")
    }

    internal val backToKeptReviewLabel: @Composable RowScope.() -> Unit = {
        Text(text = "보관된 검토로 돌아가기")
    }

    internal val loadScansAndReviewLabel: @Composable RowScope.() -> Unit = {
        Text(text = "촬영한 상자 불러와 다시 검토")
    }

    internal val reviewScansAgainLabel: @Composable RowScope.() -> Unit = {
        Text(text = "촬영한 상자로 다시 검토")
    }

    internal val resumeSharingAndReceiveLabel: @Composable RowScope.() -> Unit = {
        Text(text = "위치 공유 재개 · 인수 다시 준비")
    }

    internal val chooseShipmentLabel: @Composable RowScope.() -> Unit = {
        Text(text = "배송 선택하기")
    }

    internal val nextPageLabel: @Composable RowScope.() -> Unit = {
        Text(text = "다음 페이지")
    }

    internal val previousPageLabel: @Composable RowScope.() -> Unit = {
        Text(text = "이전 페이지")
    }

    internal val checkAccountLabel: @Composable RowScope.() -> Unit = {
        Text(text = "계정·승인 확인하기")
    }

    /**
     * Mentions the original text, unlike recoverInterruptedWriteLabel, which names only a generic
     * interrupted save.
     */
    internal val recoverInterruptedSaveLabel: @Composable RowScope.() -> Unit = {
        Text(text = "중단된 원문 저장 복구")
    }

    internal val newAccountRequestGuideLabel: @Composable RowScope.() -> Unit = {
        Text(text = "새 업무계정 승인 요청 안내")
    }

    internal val recheckApprovalRequestLabel: @Composable RowScope.() -> Unit = {
        Text(text = "원래 승인 요청 다시 확인")
    }

    internal val requestAccountApprovalLabel: @Composable RowScope.() -> Unit = {
        Text(text = "업무계정 승인 요청")
    }

    /**
     * A plain lambda with no RowScope, labelling the field for the name an admin will verify.
     */
    internal val ownNameLabel: @Composable () -> Unit = {
        Text(text = "관리자가 확인할 본인 이름")
    }

    internal val checkAccountStatusLabel: @Composable RowScope.() -> Unit = {
        Text(text = "업무계정 연결·승인 상태 확인")
    }

    internal val roleGuideLabel: @Composable RowScope.() -> Unit = {
        Text(text = "관제·앱 역할 안내")
    }

    internal val checkAccountLinkLabel: @Composable RowScope.() -> Unit = {
        Text(text = "업무계정 연결·승인 확인")
    }

    internal val recoverInterruptedWriteLabel: @Composable RowScope.() -> Unit = {
        Text(text = "중단된 저장 복구")
    }

    internal val reloadRecordsLabel: @Composable RowScope.() -> Unit = {
        Text(text = "기록 다시 불러오기")
    }

    /**
     * The only entry that sets its own padding (14 dp horizontal, 12 dp vertical) and labelLarge
     * style. The others inherit the caller's defaults.
     */
    internal val checkingRecordsText: @Composable () -> Unit = {
        Text(
            text = "기록 확인 중 · 완료되면 업무 화면이 열립니다",
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            style = MaterialTheme.typography.labelLarge,
        )
    }

}
