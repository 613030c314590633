/*
 * Korean captions as RowScope lambdas for Button slots, covering an account and permission check,
 * small-box label photos and a status refresh.
 */
package com.dorvonor.carrier.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val accountPermissionLabel: (@Composable RowScope.() -> Unit) = {
    Text("업무계정·권한 확인")
}

/**
 * This caption asks for one more small-box photo, unlike the first-label caption below.
 */
internal val addSmallBoxPrint: (@Composable RowScope.() -> Unit) = {
    Text("소형박스 추가 촬영")
}

internal val smallBoxLabelPrint: (@Composable RowScope.() -> Unit) = {
    Text("소형박스 라벨 촬영")
}

internal val refreshStatusLabel: (@Composable RowScope.() -> Unit) = {
    Text("배송 상태 새로 확인")
}
