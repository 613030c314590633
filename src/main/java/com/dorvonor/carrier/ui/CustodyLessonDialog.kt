/*
 * Runs a full-screen practice lesson that walks a learner through moving 30 items from origin A to
 * destination B without touching real deliveries. The current stage name lives in a saveable
 * variable seeded from private SharedPreferences. It is restored through
 * CustodyLessonState.restore and folded into one of four visible chapters before anything is
 * drawn. Buttons either ask CustodyLessonState.choose for the next stage and feedback or set the
 * stage name directly, and each change of visible chapter is written back to preferences so a
 * later opening reads it again. LessonNote and LessonStockView hold no state and only render what
 * the dialog passes in.
 */
package com.dorvonor.carrier.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.dorvonor.carrier.pilot.PilotDialogSystemBars

@Composable
fun CustodyLessonDialog(
    onDismiss: () -> Unit,
    onDirectGuide: () -> Unit
) {
    val context = LocalContext.current
    // Keyed on the context so the preferences lookup runs once per context rather than on every
    // recomposition.
    val progressPreferences = remember(context) {
        context.getSharedPreferences("custody_lesson_v1", Context.MODE_PRIVATE)
    }
    // The preference value seeds this only on first composition; afterwards rememberSaveable keeps
    // it across configuration changes, and it may be null when nothing was stored yet.
    var savedStage by rememberSaveable {
        mutableStateOf(progressPreferences.getString("stage", null))
    }
    // Null means no feedback card is shown.
    var feedback by rememberSaveable { mutableStateOf<String?>(null) }
    var showDetails by rememberSaveable { mutableStateOf(false) }
    // The four chapters shown in the progress bar.
    val visualStep = listOf(
        CustodyLessonStage.LOAD,
        CustodyLessonStage.TRAVEL,
        CustodyLessonStage.RECEIVE,
        CustodyLessonStage.COMPLETE
    )

    // Only the stage of the restored state is used; feedback comes from the separate saveable
    // variable instead.
    val rawStage = CustodyLessonState.restore(savedStage).stage
    // Checkpoint stages fold into the visible chapter they belong to.
    val state = CustodyLessonState(
        stage = when (rawStage) {
            CustodyLessonStage.ASSIGNMENT, CustodyLessonStage.SCAN -> CustodyLessonStage.LOAD
            CustodyLessonStage.ARRIVAL -> CustodyLessonStage.RECEIVE
            CustodyLessonStage.SYNC -> CustodyLessonStage.COMPLETE
            else -> rawStage
        },
        feedback = feedback
    )
    // The copy's body and takeaway are shown only when the learner expands the details.
    val copy = custodyLessonCopy(state.stage)
    val body = rememberScrollState()
    // At a font scale of 1.30 or more the secondary actions switch from a row to a column.
    val wordScale = LocalDensity.current.fontScale >= 1.30f

    // The next state is derived from the folded state, not the raw saved name; writing savedStage
    // triggers a recomposition that folds the new stage again.
    fun choose(action: CustodyLessonAction) {
        val next = state.choose(action)
        savedStage = next.stage.name
        feedback = next.feedback
    }

    // Keyed on the folded stage, so it reruns only when the visible chapter changes: restarting
    // from ASSIGNMENT while already on LOAD folds back to LOAD and leaves preferences, scroll and
    // the details toggle untouched. The folded name is what gets persisted.
    LaunchedEffect(state.stage) {
        progressPreferences.edit().putString("stage", state.stage.name).apply()
        body.scrollTo(0)
        showDetails = false
    }

    // The feedback card is the last child of the scrolling column, so scrolling to the maximum
    // brings it into view; clearing feedback to null does nothing here.
    LaunchedEffect(feedback) {
        if (feedback != null) body.animateScrollTo(body.maxValue)
    }

    // With the platform default width off, the dialog surface can fill the whole window; back
    // presses and outside taps go to onDismiss.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        CarrierTheme {
            PilotDialogSystemBars()
            // safeDrawingPadding keeps content clear of system bars and display cutouts.
            Surface(Modifier.fillMaxSize().safeDrawingPadding(), color = MaterialTheme.colorScheme.background) {
                Column(
                    Modifier
                        .fillMaxSize()
                        .widthIn(max = 600.dp)
                        .padding(horizontal = 22.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                        Text("배송 따라 하기", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                        // The 48 dp minimum height keeps a usable touch target.
                        TextButton(onClick = onDismiss, modifier = Modifier.heightIn(min = 48.dp)) { Text("종료") }
                    }

                    // Example: a folded stage of TRAVEL sits at index 1 in visualStep, so the
                    // label reads "2 / 4".
                    Text("${visualStep.indexOf(state.stage) + 1} / 4 · 연습 화면입니다. 실제 배송은 바뀌지 않아요", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // A segment is filled when its stage's ordinal is at or before the current
                    // one, which relies on the enum declaring LOAD, TRAVEL, RECEIVE and COMPLETE
                    // in that order.
                    Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(5.dp), Alignment.Top) {
                        visualStep.forEach { step ->
                            Box(
                                Modifier
                                    .weight(1f)
                                    .height(4.dp)
                                    .background(
                                        if (step.ordinal <= state.stage.ordinal) MaterialTheme.colorScheme.primary
                                        else MaterialTheme.colorScheme.surfaceVariant,
                                        RoundedCornerShape(4.dp)
                                    )
                            )
                        }
                    }

                    // The weight gives the scrolling body whatever height remains, keeping the
                    // main button and exit actions pinned below it.
                    Column(
                        modifier = Modifier.weight(1f).verticalScroll(body),
                        verticalArrangement = Arrangement.spacedBy(20.dp)
                    ) {
                        // The else branch covers COMPLETE.
                        Text(when (state.stage) {
                            CustodyLessonStage.LOAD -> "1. 가져오기"
                            CustodyLessonStage.TRAVEL -> "2. 이동하기"
                            CustodyLessonStage.RECEIVE -> "3. 건네주기"
                            else -> "4. 마치기"
                        }, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)

                        CustodyLessonScene(state.stage)

                        Text(when (state.stage) {
                            CustodyLessonStage.ASSIGNMENT -> "이번에는 30개를 B에 전달하고 빈손으로 돌아옵니다. 아래 버튼으로 직접 해보세요."
                            CustodyLessonStage.SCAN -> "작은 상자에 붙은 QR을 촬영합니다. 거점 화면의 QR과는 용도가 달라요."
                            CustodyLessonStage.ARRIVAL -> "도착만으로 인수가 끝나지는 않습니다. B에 표시된 최신 QR을 확인하세요."
                            CustodyLessonStage.SYNC -> "A로 돌아와 출발지 QR을 찍고 운행을 마칩니다. 남은 위치 기록 2건도 서버 수신을 확인합니다."
                            CustodyLessonStage.LOAD -> "상자 QR을 찍고 30개를 확인해요. 출고를 누르면 수량이 바뀝니다."
                            CustodyLessonStage.TRAVEL -> "위치를 공유하면 관제에서 이동을 확인합니다. 운전 중에는 조작하지 마세요."
                            CustodyLessonStage.RECEIVE -> "도착지 QR을 찍고 상자를 확인해요. 30개를 건넨 뒤 인수를 눌러요."
                            CustodyLessonStage.COMPLETE -> "편도는 여기서 끝! 왕복은 빈손으로 A에 돌아와 QR을 찍고 ‘운행 마치기’를 눌러요."
                        }, style = MaterialTheme.typography.bodyLarge)

                        // Shows the per-location quantities held by the current state.
                        LessonStockView(state.stock)

                        TextButton(
                            onClick = { showDetails = !showDetails },
                            modifier = Modifier.heightIn(min = 48.dp)
                        ) { Text(if (showDetails) "자세한 설명 접기" else "자세한 설명 보기") }

                        // The explanatory copy appears only when the learner asks for more detail.
                        if (showDetails) {
                            Text(copy.body, style = MaterialTheme.typography.bodyMedium)
                            LessonNote("기억할 한 가지", copy.takeaway)
                        }

                        if (showDetails && state.stage == CustodyLessonStage.SCAN) {
                            LessonNote("상자 라벨 → 물품 확인", "소형박스에 부착 · 출고와 인수 때 촬영")
                            LessonNote("거점 QR → 도착 인증", "납품처 단말에 표시 · 주기적으로 갱신")
                        }

                        if (state.stage == CustodyLessonStage.SYNC) {
                            LessonNote(
                                "남은 위치 기록 ${state.pendingLocations}건",
                                "인수 영수증은 확인됨 · 위치 기록 수신은 별도 확인"
                            )
                        }

                        if (state.stage == CustodyLessonStage.ARRIVAL) {
                            OutlinedButton(
                                onClick = { choose(CustodyLessonAction.GPS_AS_RECEIPT) },
                                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                            ) { Text("지점에 도착하면 GPS 위치를 영수증으로 쓸 수 있나요?") }
                        }
                        if (state.stage == CustodyLessonStage.SYNC) {
                            OutlinedButton(
                                onClick = { choose(CustodyLessonAction.STOP_AS_SYNC) },
                                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                            ) { Text("운행은 멈추거나 화면을 꺼도 동기화가 끝나지 않나요?") }
                        }

                        // A polite live region lets accessibility services announce the new
                        // feedback without interrupting current speech.
                        feedback?.let {
                            Surface(
                                Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                                shape = RoundedCornerShape(16.dp),
                                color = MaterialTheme.colorScheme.surfaceVariant
                            ) {
                                Text(it, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium)
                            }
                        }
                    }

                    // The label and action both switch on the same folded stage, so each chapter's
                    // button text matches what a tap does.
                    Button(
                        onClick = { when (state.stage) {
                            CustodyLessonStage.LOAD -> choose(CustodyLessonAction.CONFIRM_LOAD)
                            // These two chapters advance by setting the stage name directly
                            // instead of going through choose, and they clear feedback so an
                            // earlier message does not carry into the next chapter.
                            CustodyLessonStage.TRAVEL -> { savedStage = CustodyLessonStage.RECEIVE.name; feedback = null }
                            CustodyLessonStage.RECEIVE -> { savedStage = CustodyLessonStage.COMPLETE.name; feedback = null }
                            else -> onDismiss()
                        } },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp),
                        shape = RoundedCornerShape(16.dp)
                    ) {
                        Text(when (state.stage) {
                            CustodyLessonStage.LOAD -> "30개 가져오기"
                            CustodyLessonStage.TRAVEL -> "B에 도착했어요"
                            CustodyLessonStage.RECEIVE -> "30개 건넜어요"
                            else -> "알겠어요, 시작하기"
                        })
                    }

                    // Defined once so the same two actions can be placed in either the column or
                    // the row layout below. Restarting writes ASSIGNMENT, which the fold shows as
                    // LOAD; the direct-guide action is left entirely to the caller, and the dialog
                    // does not dismiss itself.
                    val exits: @Composable () -> Unit = {
                        TextButton({ savedStage = CustodyLessonStage.ASSIGNMENT.name; feedback = null }, modifier = Modifier.heightIn(min = 48.dp)) { Text("처음부터 다시 보기") }
                        TextButton(onDirectGuide, modifier = Modifier.heightIn(min = 48.dp)) { Text("틈새 길찾기부터 바로 연습") }
                    }
                    // Large font scales stack the secondary actions vertically.
                    if (wordScale) Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { exits() }
                    else Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) { exits() }
                }
            }
        }
    }
}

/**
 * Renders a titled card with a smaller, muted body, used for the takeaway and the extra notes.
 */
@Composable
private fun LessonNote(title: String, body: String) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            Text(body, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * Shows the lesson's quantities at origin, in transit and at destination as numbers, a
 * proportional bar and a total.
 */
@Composable
private fun LessonStockView(stock: LessonStock) {
    val entries = listOf(
        Triple("출발지 A", stock.origin, Color(0xFF087F73)),
        Triple("운반 중", stock.carrying, Color(0xFF986000)),
        Triple("도착지 B", stock.destination, Color(0xFF245CEA))
    )
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text("수량 예시 · 작은 상자 기준", style = MaterialTheme.typography.labelMedium)
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.Top) {
                entries.forEach { (label, amount, color) ->
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                        Text(label, style = MaterialTheme.typography.labelMedium)
                        Text(amount.toString(), color = color, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
                    }
                }
            }
            // Each non-empty location gets a bar segment proportional to its quantity.
            Row(Modifier.fillMaxWidth().height(6.dp), Arrangement.spacedBy(3.dp), Alignment.Top) {
                // Zero amounts are dropped because Compose rejects a weight that is not positive.
                // Example: origin 10, carrying 20, destination 0 gives two segments splitting the
                // width roughly one third to two thirds, less the 3 dp gap.
                entries.filter { it.second > 0 }.forEach { (_, amount, color) ->
                    Box(Modifier.weight(amount.toFloat()).fillMaxHeight().background(color, RoundedCornerShape(4.dp)))
                }
            }
            // The total is summed from the three fields, so for 10, 20 and 0 it reads 30.
            Text("합계 ${stock.origin + stock.carrying + stock.destination}개 · 위치가 바뀌어도 수량은 보존됩니다", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
