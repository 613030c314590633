/*
 * Holds the custody update screen's Korean UI text as composable lambdas stored in vals, so each
 * lambda is built once when the nested object is first used and the same instance is returned on
 * every read. Most are RowScope content for button-like slots; one is a free-standing notice
 * block.
 */
package com.dorvonor.carrier.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletons {
    // Shared button labels and the update notice of the custody update screen.
    // Not named CustodyUpdateActivityKt: the Compose compiler gives that JVM name
    // (ComposableSingletons$CustodyUpdateActivityKt) to CustodyUpdateActivity.kt's own lambdas.
    object CustodyUpdateActivityLabels {
        internal val cancelInstallAndCloseLabel: @Composable RowScope.() -> Unit = {
            Text(text = "설치 취소 후 닫기")
        }
        internal val continueLabel: @Composable RowScope.() -> Unit = {
            Text(text = "계속하기")
        }
        /**
         * Shows the same "Continue" text as continueLabel, but as a separate lambda instance.
         */
        internal val continueAfterNoticeLabel: @Composable RowScope.() -> Unit = {
            Text(text = "계속하기")
        }
        internal val closeLabel: @Composable RowScope.() -> Unit = {
            Text(text = "닫기")
        }
        internal val keepRecordsAndPrepareAgainLabel: @Composable RowScope.() -> Unit = {
            Text(text = "기록 보관 후 다시 준비")
        }
        /**
         * Has no RowScope receiver, so it can go in any composable slot. It lays out full width
         * with 16dp padding and 8dp gaps between its lines.
         */
        internal val updateKeepsRecordsText: @Composable () -> Unit = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalArrangement = Arrangement
                    .spacedBy(8.dp)
            ) {
                // The title says the update keeps records; its titleMedium style comes from
                // whatever MaterialTheme encloses the call site.
                Text(
                    text = "기록을 지우지 않고 업데이트합니다",
                    style = MaterialTheme.typography.titleMedium
                )
                // Tells the user that installing waits until GPS sharing, unsent records, pending
                // shipments and handover confirmation are finished, and that no uninstall or data
                // reset is needed.
                Text(
                    text = "GPS 공유·미전송 기록·미결 출고와 인수 확인을 마친 뒤 설치할 수 있습니다. 앱을 삭제하거나 데이터를 초기화할 필요가 없습니다."
                )
            }
        }
        internal val checkPublishedVersionLabel: @Composable RowScope.() -> Unit = {
            Text(text = "공개 버전 확인")
        }
        internal val downloadNewVersionLabel: @Composable RowScope.() -> Unit = {
            Text(text = "새 버전 다운로드")
        }
        internal val installPermissionSettingsLabel: @Composable RowScope.() -> Unit = {
            Text(text = "Android 설치 권한 설정")
        }
        /**
         * The label says work status is checked before the install is prepared.
         */
        internal val prepareInstallLabel: @Composable RowScope.() -> Unit = {
            Text(text = "업무 상태 확인 후 설치 준비")
        }
        internal val cancelDownloadLabel: @Composable RowScope.() -> Unit = {
            Text(text = "다운로드 취소")
        }
        internal val confirmInstallLabel: @Composable RowScope.() -> Unit = {
            Text(text = "Android에서 설치 확인")
        }
        internal val cancelInstallPreparationLabel: @Composable RowScope.() -> Unit = {
            Text(text = "설치 준비 취소")
        }
    }
}
