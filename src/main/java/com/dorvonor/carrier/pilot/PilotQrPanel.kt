package com.dorvonor.carrier.pilot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver fits these lambdas to Button-style content slots. The plain () -> Unit
 * labels below fit slots with no row scope.
 */
private val qrRecognitionLabel: @Composable RowScope.() -> Unit = { Text("QR 인식 시험 · 재고 변경 없음") }

private val pcQrLinkLabel: @Composable RowScope.() -> Unit = { Text("PC에 QR 시험 화면 링크 보내기") }

private val currentQrTerminalLabel: @Composable RowScope.() -> Unit = { Text("현재 목적지의 QR 단말기 연결") }

private val sendLinkLabel: @Composable RowScope.() -> Unit = { Text("연결 링크 보내기") }

private val closeLabel: @Composable RowScope.() -> Unit = { Text("닫기") }

private val targetTerminalLabel: @Composable () -> Unit = { Text("목적지 단말기 연결") }

/**
 * The text says the link can only show the current destination's QR. It must stay in step with
 * what the link grants.
 */
private val linkSendHint: @Composable () -> Unit = { Text("링크를 목적지의 PC 또는 다른 휴대폰으로 보내고 그 기기에서 열어 주세요. 이 링크에는 현재 목적지의 QR 표시 권한만 있습니다. 공개 게시판에는 올리지 마세요.") }

private val cancelLabel: @Composable RowScope.() -> Unit = { Text("취소") }

private val targetQrConfirmedLabel: @Composable () -> Unit = { Text("목적지 QR 확인됨") }
