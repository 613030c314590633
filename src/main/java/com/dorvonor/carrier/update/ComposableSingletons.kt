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

/**
 * Each val is built once when this object initialises, so every access returns the same lambda
 * instance.
 */
object ComposableSingletons {
    // Shared button labels and the update notice of the custody update screen.
    // Not named CustodyUpdateActivityKt: the Compose compiler gives that JVM name
    // (ComposableSingletons$CustodyUpdateActivityKt) to CustodyUpdateActivity.kt's own lambdas.
    object CustodyUpdateActivityLabels {
        /**
         * The RowScope receiver lets these labels be passed straight into a Material3 Button
         * content slot.
         */
        internal val `lambda$_292731351`: @Composable RowScope.() -> Unit = {
            Text(text = "설치 취소 후 닫기")
        }
        /**
         * This and the next val show the same label but are separate instances, so editing one
         * does not change the other.
         */
        internal val `lambda$_1353247502`: @Composable RowScope.() -> Unit = {
            Text(text = "계속하기")
        }
        internal val `lambda$1604248107`: @Composable RowScope.() -> Unit = {
            Text(text = "계속하기")
        }
        internal val `lambda$_1515616276`: @Composable RowScope.() -> Unit = {
            Text(text = "닫기")
        }
        internal val `lambda$1184644716`: @Composable RowScope.() -> Unit = {
            Text(text = "기록 보관 후 다시 준비")
        }
        /**
         * This has no RowScope receiver, so it fits any composable slot. It shows a full-width
         * column with 16dp padding and 8dp between lines.
         */
        internal val `lambda$_478567780`: @Composable () -> Unit = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalArrangement = Arrangement
                    .spacedBy(8.dp)
            ) {
                Text(
                    text = "기록을 지우지 않고 업데이트합니다",
                    style = MaterialTheme.typography.titleMedium
                )
                // Keep this notice in step with the steps the screen really checks before install.
                Text(
                    text = "GPS 공유·미전송 기록·미결 출고와 인수 확인을 마친 뒤 설치할 수 있습니다. 앱을 삭제하거나 데이터를 초기화할 필요가 없습니다."
                )
            }
        }
        internal val `lambda$1220488910`: @Composable RowScope.() -> Unit = {
            Text(text = "공개 버전 확인")
        }
        internal val `lambda$_1968545804`: @Composable RowScope.() -> Unit = {
            Text(text = "새 버전 다운로드")
        }
        internal val `lambda$_927323730`: @Composable RowScope.() -> Unit = {
            Text(text = "Android 설치 권한 설정")
        }
        internal val `lambda$_445434005`: @Composable RowScope.() -> Unit = {
            Text(text = "업무 상태 확인 후 설치 준비")
        }
        internal val `lambda$1024734737`: @Composable RowScope.() -> Unit = {
            Text(text = "다운로드 취소")
        }
        internal val `lambda$464950560`: @Composable RowScope.() -> Unit = {
            Text(text = "Android에서 설치 확인")
        }
        internal val `lambda$1007888519`: @Composable RowScope.() -> Unit = {
            Text(text = "설치 준비 취소")
        }
    }
}
