package com.dorvonor.carrier.pilot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver lets these lambdas go straight into Button-style content slots; use plain
 * () -> Unit for slots without one.
 */
internal val closeAndKeepRouteLabel: @Composable RowScope.() -> Unit = { Text("닫기 · 운행은 유지") }

internal val zoomInLabel: @Composable RowScope.() -> Unit = { Text("＋") }

internal val zoomOutLabel: @Composable RowScope.() -> Unit = { Text("−") }

internal val allRoutesLabel: @Composable RowScope.() -> Unit = { Text("전체 경로") }

internal val nationwideRangeLabel: @Composable RowScope.() -> Unit = { Text("전국 사격장 15곳") }

internal val rangeListLabel: @Composable RowScope.() -> Unit = { Text("사격장 목록") }

internal val mapHintLabel: @Composable RowScope.() -> Unit = { Text("지도를 눌러 크게 보기 · 이동 / 확대") }

internal val closeLabel: @Composable RowScope.() -> Unit = { Text("닫기") }

/**
 * Same text as nationwideRangeLabel, so change both together, including the count.
 */
internal val nationwideRangeText: @Composable () -> Unit = { Text("전국 사격장 15곳") }

internal val closeDialogLabel: @Composable RowScope.() -> Unit = { Text("닫기") }

internal val showOnMapLabel: @Composable RowScope.() -> Unit = { Text("지도에서 보기") }
