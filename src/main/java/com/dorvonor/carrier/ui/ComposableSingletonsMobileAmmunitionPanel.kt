/*
 * Holds ready-made composable lambdas for an ammunition inventory panel: fixed Korean labels, one
 * icon and one status row, kept as top-level vals so callers pass them as slot content. Lambdas
 * typed RowScope.() -> Unit can only be called inside a RowScope, such as a Material3 Button's
 * content slot. The plain () -> Unit ones suit slots without a receiver, such as text field labels
 * or dialog text. None reads state or takes parameters, so they can be used in any order.
 */
package com.dorvonor.carrier.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.dorvonor.carrier.R

internal val reconfirmLabel: @Composable RowScope.() -> Unit = { Text("보관함 다시 확인") }

/**
 * The icon has no visible text, so contentDescription is what screen readers announce: refreshing
 * ammunition permissions and stock.
 */
internal val refreshIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_ammunition_refresh),
        contentDescription = "실탄 권한·재고 새로고침"
    )
}

/**
 * Builds its own Row, unlike the RowScope labels. Its glyph and text both use onTertiaryContainer,
 * which matches a tertiaryContainer background.
 */
internal val historyRow: @Composable () -> Unit = {
    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AmmunitionGlyphIcon(AmmunitionGlyph.HISTORY, tint = MaterialTheme.colorScheme.onTertiaryContainer)
        // weight(1f) gives the text all width left after the glyph and 10.dp gap, so the two lines
        // wrap instead of pushing the glyph out. The \n splits the unconfirmed-result status from
        // the instruction to check the stored original's server result.
        Text(
            "결과 미확정 · 새 요청 보류\n아래 보관 원문의 서버 결과를 확인하세요.",
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onTertiaryContainer,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

internal val unitOpenAllText: @Composable RowScope.() -> Unit = { Text("단위별 전체 실사 열기") }

internal val issueHistoryLabel: @Composable RowScope.() -> Unit = { Text("불출 기록 조회·선택") }

internal val searchLabel: @Composable () -> Unit = { Text("품목·규격·제조 로트 검색") }

internal val newInboundLabel: @Composable RowScope.() -> Unit = { Text("새 품목·제조 로트 입고") }

internal val itemNameLabel: @Composable () -> Unit = { Text("품목명") }

internal val itemCodeLabel: @Composable () -> Unit = { Text("품목 코드 · 영문·숫자") }

internal val typeGradeLabel: @Composable () -> Unit = { Text("탄종·규격") }

internal val supplierLabel: @Composable () -> Unit = { Text("제조사") }

internal val productLoadLabel: @Composable () -> Unit = { Text("제조 로트") }

internal val diffViewLabel: @Composable RowScope.() -> Unit = { Text("차이 조사 보기") }

internal val managerLabel: @Composable () -> Unit = { Text("수령 담당자·사대") }

internal val inboundNoLabel: @Composable () -> Unit = { Text("입고 증빙 번호") }

internal val reasonLabel: @Composable () -> Unit = { Text("확인 근거·사유") }

internal val keptCancelText: @Composable RowScope.() -> Unit = { Text("보관한 취소 원문으로 다시 전송") }

internal val originalConfirmLabel: @Composable RowScope.() -> Unit = { Text("원래 요청 결과 확인") }

internal val sameOriginalText: @Composable RowScope.() -> Unit = { Text("같은 원문으로 다시 전송") }

internal val closeUnreceivedLabel: @Composable RowScope.() -> Unit = { Text("미접수 확인·원문 닫기") }

internal val cancelWaitingLabel: @Composable RowScope.() -> Unit = { Text("승인 대기 요청 취소") }

internal val noteQuestion: @Composable () -> Unit = { Text("원래 조사 노트를 대사할까요?") }

internal val keepLabel: @Composable RowScope.() -> Unit = { Text("계속 보관") }

internal val noteCloseLabel: @Composable RowScope.() -> Unit = { Text("노트 대사·미접수면 닫기") }

internal val replaceText: @Composable () -> Unit = { Text("원래 요청과 서버 기록을 대사합니다") }

/**
 * States what reconciling does: fetch the original approval result if the request was accepted,
 * otherwise record a server-side closure that blocks later execution of the same request, keeping
 * the original and receipt.
 */
internal val longNote: @Composable () -> Unit = {
    Text("이미 접수된 요청이면 원래 승인 결과를 가져옵니다. 접수되지 않았다면 서버에 닫힘 기록을 남겨 이후 같은 요청의 실행을 막습니다. 원문과 영수증은 삭제하지 않습니다.")
}

internal val serverKeepLabel: @Composable RowScope.() -> Unit = { Text("계속 보관") }

internal val serverCloseLabel: @Composable RowScope.() -> Unit = { Text("서버 대사·미접수면 닫기") }

internal val cancelQuestion: @Composable () -> Unit = { Text("승인 대기 요청을 취소할까요?") }

/**
 * keepLabel, serverKeepLabel and keepLabel2 all show the same "keep storing" text, so rewording
 * one leaves the others unchanged.
 */
internal val keepLabel2: @Composable RowScope.() -> Unit = { Text("계속 보관") }

internal val afterKeepCancelLabel: @Composable RowScope.() -> Unit = { Text("원문 보관 후 취소 요청") }
