package com.dorvonor.carrier.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each label is held once here, so every recomposition passes the same lambda instance to its
 * slot.
 */
// Not named ComposableSingletons$DeliveryRecoveryPanelKt: the Compose compiler gives that JVM name to
// DeliveryRecoveryPanel.kt's own lambdas.
internal object ComposableSingletonsDeliveryRecoveryPanel {
    /**
     * The RowScope receiver lets these fill row-scoped content slots. The text is fixed and takes
     * no parameters.
     */
    val checkUnsentAfterCompletionLabel: @Composable (RowScope.() -> Unit) =
        { Text(text = "완료 후 미전송 기록 확인") }

    val recoverQrProofLabel: @Composable (RowScope.() -> Unit) =
        { Text(text = "이전 QR 인증 복구") }

    val recaptureStationQrLabel: @Composable (RowScope.() -> Unit) =
        { Text(text = "현재 거점 QR 다시 촬영") }

    val resumeDeliveryLabel: @Composable (RowScope.() -> Unit) =
        { Text(text = "원래 배송 계속하기") }

    val recoverQrProofRetryLabel: @Composable (RowScope.() -> Unit) =
        { Text(text = "이전 QR 인증 복구") }

    val recaptureStationQrRetryLabel: @Composable (RowScope.() -> Unit) =
        { Text(text = "현재 거점 QR 다시 촬영") }

    val deliveredConfirmWithServerLabel: @Composable (RowScope.() -> Unit) =
        { Text(text = "전달 완료 · 서버에 확인") }

    val cancelLabel: @Composable (RowScope.() -> Unit) =
        { Text(text = "취소") }

    val resumeSharingAfterCheckLabel: @Composable (RowScope.() -> Unit) =
        { Text(text = "기록 확인 후 위치 공유 재개") }

    val cancelResumeLabel: @Composable (RowScope.() -> Unit) =
        { Text(text = "취소") }

    /**
     * This one has no receiver, so it cannot be passed where RowScope content is expected.
     */
    val resumeSharingTitle: @Composable (() -> Unit) =
        { Text(text = "이 배송의 위치 공유를 재개할까요?") }
}
