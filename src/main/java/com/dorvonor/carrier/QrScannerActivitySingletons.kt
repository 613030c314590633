package com.dorvonor.carrier

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * QrScannerActivity의 Composable 람다 모음.
 */
internal object QrScannerActivitySingletons {
    /** 닫기 버튼 라벨 */
    @JvmField
    val closeButtonLabel: @Composable RowScope.() -> Unit = { Text("닫기") }

    /** 카메라 권한 요청 버튼 라벨 */
    @JvmField
    val grantCameraPermissionLabel: @Composable RowScope.() -> Unit = { Text("카메라 권한 허용") }

    /** 앱 설정 열기 버튼 라벨 */
    @JvmField
    val openAppSettingsLabel: @Composable RowScope.() -> Unit = { Text("앱 설정 열기") }

    /** 카메라 재연결 버튼 라벨 */
    @JvmField
    val reconnectCameraLabel: @Composable RowScope.() -> Unit = { Text("카메라 다시 연결") }
}
