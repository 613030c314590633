package com.dorvonor.carrier

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * MainActivity의 Composable 람다 모음.
 */
internal object MainActivitySingletons {
    /** 업데이트 확인 버튼 라벨 */
    @JvmField
    val checkUpdateButtonLabel: @Composable RowScope.() -> Unit = { Text("앱 업데이트 확인") }

    /** 다시 불러오기 버튼 라벨 */
    @JvmField
    val reloadButtonLabel: @Composable RowScope.() -> Unit = { Text("다시 불러오기") }

    /** 설정 로딩 중 표시 문구 */
    @JvmField
    val loadingSettingsText: @Composable (() -> Unit) = { Text("저장된 설정을 불러오는 중", modifier = Modifier.padding(16.dp)) }
}
