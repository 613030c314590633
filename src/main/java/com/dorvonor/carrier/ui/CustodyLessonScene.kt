/*
 * Draws an animated illustration of goods moving between two depots, A and B, for whichever
 * CustodyLessonStage is passed in. Each stage change restarts one 0..1 animation. The canvas reads
 * that value to slide a truck along a cubic route, sweep a scan line over a QR glyph, or grow a
 * completion badge. One stage-derived description string serves as both the canvas's accessibility
 * text and the caption below it. The `>=` checks rely on the stage type's ordering placing SYNC
 * and COMPLETE after the earlier stages.
 */
package com.dorvonor.carrier.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun CustodyLessonScene(stage: CustodyLessonStage) {
    // remember keeps one Animatable across recompositions; without it, every redraw would create a
    // fresh animation stuck at 0.
    val animation = remember { Animatable(0f) }
    // Keyed on stage, so a new stage cancels the running effect, snaps back to 0 and eases to 1
    // over 1400 ms, replaying that stage's motion from the start.
    LaunchedEffect(stage) {
        animation.snapTo(0f)
        animation.animateTo(1f, animationSpec = tween(1_400, easing = FastOutSlowInEasing))
    }
    val routeColor = Color(0xFFAC6A13)
    val originGreen = Color(0xFF087F73)
    val destinationBlue = Color(0xFF245CEA)
    // The when has no else, so adding a stage forces a new description here; the string reaches
    // screen readers through the canvas semantics and sighted users through the final Text.
    val description = when (stage) {
        CustodyLessonStage.ASSIGNMENT -> "A에서 30개 출고 → B에 인계 → 빈손으로 A 복귀"
        CustodyLessonStage.SCAN -> "상자에 붙은 라벨은 물품을 확인하는 QR입니다"
        CustodyLessonStage.LOAD -> "출고 확정 전 · 상자 30개는 아직 A에 있습니다"
        CustodyLessonStage.TRAVEL -> "30개 운반 중 · 출발지에서 빠지고 도착지에는 아직 미반영"
        CustodyLessonStage.ARRIVAL -> "B에 도착 · 거점 화면의 QR로 장소를 확인합니다"
        CustodyLessonStage.RECEIVE -> "장소 확인 완료 · 이제 상자 30개를 인수하세요"
        CustodyLessonStage.SYNC -> "빈손으로 A 복귀 · B에 인계한 상자는 그대로"
        CustodyLessonStage.COMPLETE -> "운행 종료 · A 70개 / B 80개 / 운반 중 0개"
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFEAF0FA), RoundedCornerShape(24.dp))
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
            Text("이렇게 옮겨요", color = originGreen, style = MaterialTheme.typography.labelMedium)
            Text("설명용 그림", color = Color(0xFF53647B), style = MaterialTheme.typography.labelSmall)
        }
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(140.dp)
                .semantics { contentDescription = description }
        ) {
            // Fits a 320x170 design space without distortion; for a 360x140 canvas, 360/320=1.125
            // and 140/170≈0.82, so scale≈0.82 and the height decides every size below.
            val scale = minOf(size.width / 320f, size.height / 170f)
            val baseline = size.height * 0.58f
            val start = Offset(size.width * 0.13f, baseline)
            val end = Offset(size.width * 0.87f, baseline)
            // One control point high and one low bend the route into an S from A at 13% of the
            // width to B at 87%.
            val control1 = Offset(size.width * 0.34f, size.height * 0.10f)
            val control2 = Offset(size.width * 0.66f, size.height * 0.98f)
            val route = Path().apply {
                moveTo(start.x, start.y)
                cubicTo(control1.x, control1.y, control2.x, control2.y, end.x, end.y)
            }
            // The wide pale stroke is drawn first and the thin dark one on top, giving a road with
            // a centre line; reversing the order would bury the thin line.
            drawPath(route, Color(0xFFD0DDEE), style = Stroke(width = 16f * scale))
            drawPath(route, Color(0xFF69818C), style = Stroke(width = 2f * scale))

            // Point on the cubic route curve at the given progress (0..1).
            fun point(progress: Float): Offset {
                val t = progress
                val mt = 1f - t
                // The cubic Bézier formula uses the same four points as cubicTo, so the truck
                // lands exactly on the drawn road: t=0 gives start and t=1 gives end, and at t=0.5
                // the weights are 1/8, 3/8, 3/8, 1/8.
                val x = mt*mt*mt*start.x + 3*mt*mt*t*control1.x + 3*mt*t*t*control2.x + t*t*t*end.x
                val y = mt*mt*mt*start.y + 3*mt*mt*t*control1.y + 3*mt*t*t*control2.y + t*t*t*end.y
                return Offset(x, y)
            }

            // Everything is placed from roof, the top-left of a 46x40 body centred on the depot: a
            // faint halo, the body, a dark door and a white line.
            fun drawDepot(center: Offset, color: Color) {
                drawCircle(color.copy(alpha = 0.12f), radius = 34f * scale, center = center)
                val roof = Offset(center.x - 23f * scale, center.y - 20f * scale)
                drawRoundRect(color, roof, Size(46f * scale, 40f * scale), CornerRadius(5f * scale))
                drawRect(Color(0xFF112B38), roof + Offset(15f * scale, 16f * scale), Size(16f * scale, 24f * scale))
                drawLine(Color.White.copy(alpha = 0.65f), roof + Offset(6f * scale, 8f * scale), roof + Offset(40f * scale, 8f * scale), 2f * scale)
            }
            drawDepot(start, originGreen)
            drawDepot(end, destinationBlue)

            // The truck only appears from TRAVEL onward; in ASSIGNMENT, SCAN and LOAD only the
            // boxes beside A are drawn.
            val loadedTravel = stage in listOf(
                CustodyLessonStage.TRAVEL,
                CustodyLessonStage.ARRIVAL,
                CustodyLessonStage.RECEIVE,
                CustodyLessonStage.SYNC,
                CustodyLessonStage.COMPLETE
            )
            // TRAVEL runs from 0.15 to 0.80 as the animation goes 0 to 1. SYNC runs back from 0.88
            // to 0.12 (0.88-0.76). ARRIVAL and RECEIVE park at 0.88 near B, and COMPLETE falls to
            // else and stays at 0.12 near A.
            val progress = when (stage) {
                CustodyLessonStage.LOAD -> 0.12f
                CustodyLessonStage.TRAVEL -> 0.15f + 0.65f * animation.value
                CustodyLessonStage.ARRIVAL,
                CustodyLessonStage.RECEIVE -> 0.88f
                CustodyLessonStage.SYNC -> 0.88f - 0.76f * animation.value
                else -> 0.12f
            }
            val truck = point(progress)
            if (loadedTravel) {
                val body = Offset(truck.x - 22f * scale, truck.y - 18f * scale)
                drawRoundRect(routeColor, body, Size(30f * scale, 23f * scale), CornerRadius(3f * scale))
                drawRoundRect(routeColor, body + Offset(29f * scale, 7f * scale), Size(14f * scale, 16f * scale), CornerRadius(3f * scale))
                drawCircle(Color(0xFF07151D), radius = 5f * scale, center = body + Offset(9f * scale, 25f * scale))
                drawCircle(Color(0xFF07151D), radius = 5f * scale, center = body + Offset(34f * scale, 25f * scale))
                // The dark panel over the cargo body is drawn only in SYNC and COMPLETE, the
                // stages whose descriptions have the truck returning empty-handed.
                if (stage == CustodyLessonStage.SYNC || stage == CustodyLessonStage.COMPLETE) {
                    drawRoundRect(Color(0xFF112B38), body + Offset(4f * scale, 4f * scale), Size(22f * scale, 15f * scale), CornerRadius(2f * scale))
                }
            }

            // Boxes sit under A before SYNC and under B from SYNC on; in TRAVEL, ARRIVAL and
            // RECEIVE they are skipped because the loaded truck carries them.
            val carried = if (stage >= CustodyLessonStage.SYNC) end else start
            if (!loadedTravel || stage >= CustodyLessonStage.SYNC) {
                // index-1 yields -1, 0 and 1, so the three boxes sit 15 scaled units apart and
                // centred on the depot.
                repeat(3) { index ->
                    val x = carried.x + (index - 1) * 15f * scale
                    val top = Offset(x - 6f * scale, size.height * 0.88f)
                    drawRoundRect(routeColor, top, Size(12f * scale, 12f * scale), CornerRadius(2f * scale))
                    drawLine(Color(0xFF816B46), top + Offset(6f * scale, 0f), top + Offset(6f * scale, 12f * scale), 1f * scale)
                }
            }

            // The QR appears in SCAN, LOAD, ARRIVAL and RECEIVE; its scan line moves from the top
            // (value 0) to the bottom (value 1) of the 48-unit square and overhangs each side by 7
            // units.
            if (stage == CustodyLessonStage.SCAN || stage == CustodyLessonStage.ARRIVAL ||
                stage == CustodyLessonStage.LOAD || stage == CustodyLessonStage.RECEIVE
            ) {
                val qr = Offset(size.width * 0.40f, size.height * 0.06f)
                drawRoundRect(Color.White, qr, Size(48f * scale, 48f * scale), CornerRadius(5f * scale))
                // Offsets are written in design units and multiplied by scale afterwards, so the
                // three corner finders stay aligned at any canvas size.
                listOf(Offset(6f, 6f), Offset(29f, 6f), Offset(6f, 29f)).forEach { offset ->
                    drawRect(Color(0xFF112B38), qr + offset * scale, Size(13f * scale, 13f * scale), style = Stroke(3f * scale))
                }
                drawRect(Color(0xFF112B38), qr + Offset(29f, 29f) * scale, Size(7f * scale, 7f * scale))
                val lineProgress = animation.value
                drawLine(
                    originGreen,
                    qr + Offset(-7f * scale, lineProgress * 48f * scale),
                    qr + Offset(55f * scale, lineProgress * 48f * scale),
                    strokeWidth = 3f * scale
                )
            }

            // The badge radius grows from 0 to 24 scaled units; the check mark waits until the
            // value passes 0.7, which under the easing comes before 70% of the 1400 ms.
            if (stage == CustodyLessonStage.COMPLETE) {
                val center = Offset(size.width * 0.5f, size.height * 0.35f)
                drawCircle(originGreen, radius = 24f * scale * animation.value, center = center)
                if (animation.value > 0.7f) {
                    val check = Path().apply {
                        moveTo(center.x - 10f * scale, center.y)
                        lineTo(center.x - 2f * scale, center.y + 8f * scale)
                        lineTo(center.x + 12f * scale, center.y - 9f * scale)
                    }
                    drawPath(check, Color(0xFF112B38), style = Stroke(width = 4f * scale))
                }
            }
        }
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
            Text("A · 출발지", color = originGreen, fontWeight = FontWeight.Bold)
            // The arrow flips only in SYNC; COMPLETE shows the forward wording again.
            Text(if (stage == CustodyLessonStage.SYNC) "빈손 복귀 ←" else "물품 이동 →", color = routeColor, style = MaterialTheme.typography.labelLarge)
            Text("B · 인계지", color = destinationBlue, fontWeight = FontWeight.Bold)
        }
        Text(description, color = Color(0xFF132238), style = MaterialTheme.typography.bodyMedium)
    }
}
