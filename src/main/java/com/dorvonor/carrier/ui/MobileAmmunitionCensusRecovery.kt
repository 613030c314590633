/*
 * Fixed Korean label composables for recovering a census original, held as top-level values so
 * each lambda is created once; the RowScope receiver matches a Material button's content slot.
 */
package com.dorvonor.carrier.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val serverResultCheckLabel: @Composable RowScope.() -> Unit = { Text("실사 원문 서버 결과 확인") }

private val unreceivedConfirmCloseLabel: @Composable RowScope.() -> Unit = { Text("실사 미접수 확인·원문 닫기") }

private val openCurrentStatusLabel: @Composable RowScope.() -> Unit = { Text("현재 실사 현황 열기") }

private val archiveThenUnreceivedLabel: @Composable RowScope.() -> Unit = { Text("원문 보관 후 미접수 대사") }

private val keepArchivingLabel: @Composable RowScope.() -> Unit = { Text("계속 보관") }

/**
 * It has no RowScope receiver, so it fits a plain composable slot such as a dialog's text rather
 * than a button row.
 */
private val closeConfirmQuestion: @Composable () -> Unit = { Text("미접수 확인 후 원문을 닫을까요?") }
