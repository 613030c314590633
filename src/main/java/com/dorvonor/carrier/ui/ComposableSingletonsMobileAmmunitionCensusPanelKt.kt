/*
 * Supplies the fixed Korean labels, one refresh icon and one movement-hold banner for a census
 * screen as composable lambdas stored in fields. Each field is built once when the object is
 * initialised, so every use shares one lambda instance. The fields take no parameters and read no
 * state, so their output depends only on the resources and theme they read. Labels typed with a
 * RowScope receiver can only be passed where a Row scope is supplied; the plain ones fit any
 * composable slot.
 */
package com.dorvonor.carrier.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dorvonor.carrier.R

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsMobileAmmunitionCensusPanelKt {
    /**
     * The icon is drawn from a drawable resource, and its content description gives screen readers
     * a spoken label.
     */
    internal val censusStatusRefreshIcon: @Composable () -> Unit =
        {
            Icon(
                painter = painterResource(id = R.drawable.ic_ammunition_refresh),
                contentDescription = "전체 실사 현재 상태 확인",
            )
        }

    /**
     * Runs in a RowScope but emits one Text, so the receiver constrains where it may be passed
     * rather than affecting its layout.
     */
    internal val recheckCensusStatusLabel: @Composable RowScope.() -> Unit =
        {
            Text(text = "담당자·실사 상태 다시 확인")
        }

    internal val openDeviceRecoveryLabel: @Composable RowScope.() -> Unit =
        {
            Text(text = "기기 원문 복구로 이동")
        }

    /**
     * Has no receiver, unlike the button-style labels, so it fits slots that take a plain
     * composable.
     */
    internal val closeOrAbortReasonLabel: @Composable () -> Unit =
        {
            Text(text = "마감·중단 근거")
        }

    internal val closeCensusLabel: @Composable RowScope.() -> Unit =
        {
            Text(text = "전체 실사 마감")
        }

    internal val abortCensusLabel: @Composable RowScope.() -> Unit =
        {
            Text(text = "수량 승인 전 실사 중단")
        }

    internal val newCensusLabel: @Composable RowScope.() -> Unit =
        {
            Text(text = "새 전체 실사")
        }

    internal val searchLotsLabel: @Composable () -> Unit =
        {
            Text(text = "품목·제조 로트 검색")
        }

    internal val moreLotsLabel: @Composable RowScope.() -> Unit =
        {
            Text(text = "제조 로트 더 보기")
        }

    internal val startReasonLabel: @Composable () -> Unit =
        {
            Text(text = "전체 실사 시작 사유")
        }

    internal val startCensusLabel: @Composable RowScope.() -> Unit =
        {
            Text(text = "이 대상 전체 실사 시작")
        }

    internal val confirmScopeLabel: @Composable RowScope.() -> Unit =
        {
            Text(text = "실사 대상 확인")
        }

    internal val backToCensusesLabel: @Composable RowScope.() -> Unit =
        {
            Text(text = "실사 현황으로")
        }

    /**
     * This title and the body text in abortCensusText are ordinary no-argument composables, with
     * no RowScope receiver.
     */
    internal val abortCensusTitle: @Composable () -> Unit =
        {
            Text(text = "수량 승인 전 실사를 중단할까요?")
        }

    internal val keepAndAbortLabel: @Composable RowScope.() -> Unit =
        {
            Text(text = "원문 보관 후 실사 중단")
        }

    internal val continueCensusLabel: @Composable RowScope.() -> Unit =
        {
            Text(text = "계속 실사")
        }

    internal val abortCensusText: @Composable () -> Unit =
        {
            Text(text = "원래 범위·단위·명령 기록은 보관합니다. 중단은 준비 일시정지와 다릅니다.")
        }

    /**
     * Renders nothing, so passing it to a slot leaves that slot empty.
     */
    internal val emptyContent: @Composable () -> Unit = {}

    /**
     * The row is at least 48dp tall with 12dp padding on every side, and its children sit 10dp
     * apart and are centred vertically.
     */
    internal val movementHeldBanner: @Composable () -> Unit =
        {
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Pause symbol drawn as two vertical bars
                Canvas(modifier = Modifier.size(20.dp)) {
                    // Each bar is 22% of the canvas width, which is 4.4dp at the 20dp size.
                    val barWidth = size.width * 0.22f
                    // Left bar: at 20dp it starts 3.2dp in and 2.4dp down and is 15.2dp tall, so
                    // the top and bottom margins are equal (0.12 + 0.76 + 0.12 = 1).
                    drawRect(
                        color = Color(0xFF92400E),
                        topLeft = Offset(size.width * 0.16f, size.height * 0.12f),
                        size = Size(barWidth, size.height * 0.76f),
                    )
                    // Right bar: it starts at 12.4dp and ends at 16.8dp, leaving 3.2dp on the
                    // right to match the left margin and a 4.8dp gap between the bars.
                    drawRect(
                        color = Color(0xFF92400E),
                        topLeft = Offset(size.width * 0.62f, size.height * 0.12f),
                        size = Size(barWidth, size.height * 0.76f),
                    )
                }
                // A weight of 1f gives the text column all the width left over after the icon and
                // spacing.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // This heading is semibold and uses labelLarge, while the line below uses
                    // bodyMedium, so the two read as title and detail.
                    Text(
                        text = "이동 보류 중",
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.labelLarge,
                    )
                    Text(
                        text = "입고·불출·반납·QR 인계",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }

    /**
     * A second field that renders nothing, separate from emptyContent.
     */
    internal val emptyUnitContent: @Composable () -> Unit = {}

    /**
     * Shows the same text as recheckCensusStatusLabel but is a separate lambda instance.
     */
    internal val recheckUnitCensusStatusLabel: @Composable RowScope.() -> Unit =
        {
            Text(text = "담당자·실사 상태 다시 확인")
        }

    internal val openUnitDeviceRecoveryLabel: @Composable RowScope.() -> Unit =
        {
            Text(text = "기기 원문 복구로 이동")
        }

    internal val searchUnitsLabel: @Composable () -> Unit =
        {
            Text(text = "추적 코드·낱개 ID 검색")
        }

    internal val countedQuantityLabel: @Composable () -> Unit =
        {
            Text(text = "실물 수량")
        }

    /**
     * This label and the two after it are no-receiver composables, so they fit plain composable
     * slots.
     */
    internal val typeQuantityLabel: @Composable () -> Unit =
        {
            Text(text = "수량(발) 직접 입력")
        }

    internal val retypeQuantityLabel: @Composable () -> Unit =
        {
            Text(text = "실물 수량 재입력")
        }

    internal val countReasonLabel: @Composable () -> Unit =
        {
            Text(text = "확인 근거")
        }

    internal val backToCensusesFromUnitLabel: @Composable RowScope.() -> Unit =
        {
            Text(text = "실사 현황으로")
        }

    /**
     * The last RowScope label; like the others, it is one Text with fixed wording.
     */
    internal val requestCountApprovalLabel: @Composable RowScope.() -> Unit =
        {
            Text(text = "단위 수량 승인 요청")
        }
}
