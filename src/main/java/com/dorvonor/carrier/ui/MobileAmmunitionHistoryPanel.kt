/*
 * Fixed Korean text composables for a history panel's search and identifier stepping; values
 * without a receiver match text-field placeholder slots, and RowScope ones match button content.
 */
package com.dorvonor.carrier.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The hint names item, lot, handler and request number as the keys the history search accepts.
 */
private val itemSearchHint: @Composable () -> Unit = { Text("품목·로트·담당자·요청 번호 검색") }

private val historySearchButtonLabel: @Composable RowScope.() -> Unit = { Text("이력 검색") }

private val latestHistoryLabel: @Composable RowScope.() -> Unit = { Text("최신 이력 조회") }

private val closeHistoryDetailLabel: @Composable RowScope.() -> Unit = { Text("이력 상세 닫기") }

private val targetIdSearchHint: @Composable () -> Unit = { Text("대상 식별자 검색") }

private val nextIdentifierLabel: @Composable RowScope.() -> Unit = { Text("식별자 다음") }

private val previousIdentifierLabel: @Composable RowScope.() -> Unit = { Text("식별자 이전") }
