/*
 * Holds the composable content of a custody workflow card as values that are created once, when
 * the object is first used: a title, a button label and a scrollable step guide. The title and the
 * guide are wrapped with composableLambdaInstance and cast to Function2, while the label stays a
 * plain RowScope lambda.
 */
package com.dorvonor.carrier.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// 인수 인계 작업 흐름 카드의 제목, 확인 버튼 문구, 단계별 안내 본문 람다.
@Suppress("UNCHECKED_CAST")
object CustodyWorkflowCardLambdas {
  /**
   * The integer is this lambda's key for the Compose runtime. The cast lets callers invoke it with
   * a Composer and an Int.
   */
  internal val workflowGuideTitle: Function2<Composer, Int, Unit> = composableLambdaInstance(
      -1127705095, false, @Composable {
    Text("누가, 언제 확인하나요?")
  }) as Function2<Composer, Int, Unit>

  /**
   * The RowScope receiver lets this text fill a Row-scoped content slot, such as a button's label.
   */
  // A plain composable lambda: the runtime's composable-lambda instance is no Function3.
  internal val understoodLabel: @Composable RowScope.() -> Unit = {
    Text("이해했어요")
  }

  internal val workflowGuideText: Function2<Composer, Int, Unit> = composableLambdaInstance(
      2020721688, false, @Composable {
    // The list order is the display order. Each title carries its own step number, so reordering
    // the list means renumbering the text.
    val steps = listOf(
        Pair(
          "01  관제센터 · 배송 준비",
          "출발지·도착지와 담당자를 배정합니다. 출고·인수 권한을 확인하고 예외 상황을 관리합니다.",
        ),
        Pair(
          "02  운반자 앱 · 출고",
          "배정된 배송을 열고 소형박스 라벨을 촬영합니다. 명세와 실물을 대조한 뒤 출고를 확정합니다.",
        ),
        Pair(
          "03  운반자 앱 · 운반",
          "배정된 배송의 위치 공유를 시작합니다. 관제에서는 이동 기록과 수신 상태를 확인합니다. GPS는 인수 증빙이 아닙니다.",
        ),
        Pair(
          "04  거점 단말 · 도착 인증",
          "도착 거점의 갱신되는 QR을 운반자 앱으로 촬영합니다. 도착 인증과 물품 인수는 서로 다른 확인입니다.",
        ),
        Pair(
          "05  앱과 관제 · 인수 기록",
          "권한 있는 담당자가 상자와 수량을 확인해 인수를 확정합니다. 서버 영수증이 확인되면 재고에 반영되며 관제에서 같은 기록을 조회합니다.",
        ),
    )
    // spacedBy puts 16 dp between every child, including a title and its own body. Five pairs plus
    // the note give 11 children and 10 gaps. rememberScrollState keeps the scroll position across
    // recompositions.
    Column(
      modifier = Modifier.verticalScroll(rememberScrollState()),
      verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
      // Destructuring each Pair yields two Text calls: a bold titleSmall heading, then its
      // bodyMedium body.
      for ((title, body) in steps) {
        Text(
          text = title,
          fontWeight = FontWeight.Bold,
          style = MaterialTheme.typography.titleSmall,
        )
        Text(
          text = body,
          style = MaterialTheme.typography.bodyMedium,
        )
      }

      // Because it sits after the loop, this note always renders last and stays outside the
      // numbered steps.
      Text(
        text = "통신이 끊기면 원래 요청의 결과부터 확인합니다. 새로운 요청으로 중복 처리하지 않습니다.",
        style = MaterialTheme.typography.bodyMedium,
      )
    }
  }) as Function2<Composer, Int, Unit>
}
