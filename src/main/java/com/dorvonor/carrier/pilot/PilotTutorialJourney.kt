/*
 * Draws a tutorial card that shows a fixed diagram of a delivery route for one PilotTutorialStep:
 * a title, two end labels, a Canvas picture and a legend. The step is reduced to three flags (atA,
 * returning, atB), and every colour, text and truck position below is chosen from those flags. Any
 * step not tested here falls into the else branches, which give the preparation layout. Drawing
 * order on the Canvas matters: the paths come first, then the arrows, then the nodes and truck, so
 * the later white shapes cover the line ends beneath them.
 */
package com.dorvonor.carrier.pilot

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun PilotTutorialJourney(step: PilotTutorialStep) {
    // The three flags test disjoint step values, so at most one is true; each when below relies on
    // this and checks them in the order atA, returning, atB.
    val atA = step == PilotTutorialStep.ARRIVAL || step == PilotTutorialStep.RECEIPT_CONFIRM
    val returning = step == PilotTutorialStep.RETURN
    val atB = step == PilotTutorialStep.SYNC || step == PilotTutorialStep.COMPLETE
    val primary = MaterialTheme.colorScheme.primary
    val onSurface = MaterialTheme.colorScheme.onSurface
    val line = MaterialTheme.colorScheme.outlineVariant
    // This colour marks the empty-handed return: the dashed path, the right node and the truck
    // switch to it only when returning or atB is true.
    val danger = Color(0xFF167565)
    // The first true flag picks the title, and the same string is reused in the Canvas
    // contentDescription.
    val title = when {
        atA -> "B에 도착 · 30개는 아직 운반 중"
        returning -> "B에 30개 인계 · A로 빈손 복귀"
        atB -> "A 복귀 확인 · 물품 30개는 B에"
        else -> "A에서 준비 · 30개를 B로 보냅니다"
    }
    Surface(shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                title,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall,
            )
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text("A · 출발 / 복귀", style = MaterialTheme.typography.labelMedium)
                Text("B · 인계지", style = MaterialTheme.typography.labelMedium)
            }
            Canvas(
                Modifier
                    .fillMaxWidth()
                    .height(108.dp)
                    .semantics {
                        contentDescription = "$title. 위쪽 실선은 A에서 B로 30개를 운반하는 길, " +
                            "아래쪽 점선은 B에서 A로 빈손으로 돌아오는 길입니다. 실제 지도는 아닙니다."
                    },
            ) {
                // Positions are fractions of the Canvas size, so the picture scales with width.
                // For example, a width of 400px gives left 40 and right 360.
                val left = size.width * 0.10f
                val right = size.width * 0.90f
                val topY = size.height * 0.28f
                val bottomY = size.height * 0.78f

                // 운반 실선
                val routePath = Path().apply {
                    moveTo(left, topY)
                    lineTo(right, topY)
                }
                drawPath(
                    routePath,
                    color = if (atA || returning || atB) primary else line,
                    style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round),
                )

                // 복귀 점선 (빈손)
                val backPath = Path().apply {
                    // The dashed path starts 9dp below each node centre. That point lies inside
                    // the 13dp white disc drawn later, so the disc hides the dash ends. Both
                    // control points of each cubic sit on the corner point, which gives a rounded
                    // corner 24dp wide at the bottom.
                    moveTo(right, topY + 9.dp.toPx())
                    cubicTo(
                        right,
                        bottomY,
                        right,
                        bottomY,
                        right - 24.dp.toPx(),
                        bottomY,
                    )
                    lineTo(left + 24.dp.toPx(), bottomY)
                    cubicTo(
                        left,
                        bottomY,
                        left,
                        bottomY,
                        left,
                        topY + 9.dp.toPx(),
                    )
                }
                drawPath(
                    backPath,
                    color = if (returning || atB) danger else line,
                    style = Stroke(
                        width = 2.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(
                            floatArrayOf(7.dp.toPx(), 5.dp.toPx()),
                            0f,
                        ),
                    ),
                )

                // 방향 화살표
                drawArrow(size.width * 0.59f, topY, 1f, primary)
                drawArrow(size.width * 0.41f, bottomY, -1f, if (returning || atB) danger else line)

                // 출발지 / 인계지 노드
                listOf(left, right).forEach { x ->
                    drawCircle(
                        Color.White,
                        radius = 13.dp.toPx(),
                        center = Offset(x, topY),
                    )
                    // Comparing floats exactly works here because x is taken from the same two
                    // values, left and right.
                    val nodeColor = if (x == right && (returning || atB)) danger else onSurface
                    drawCircle(
                        nodeColor,
                        radius = 11.dp.toPx(),
                        center = Offset(x, topY),
                        style = Stroke(2.dp.toPx()),
                    )
                    val half = 5.dp.toPx()
                    drawRect(
                        color = nodeColor,
                        topLeft = Offset(x - half, topY - half),
                        size = Size(half * 2, half * 2),
                        style = Stroke(1.5f.dp.toPx()),
                    )
                }

                // 트럭 위치
                val carX = when {
                    // When no flag is true, with a width of 400px the truck sits at 104; when
                    // returning it sits at 236 on the bottom line, and when atB it sits on the
                    // left node.
                    atA -> size.width * 0.75f
                    returning -> size.width * 0.59f
                    atB -> left
                    else -> size.width * 0.26f
                }
                val carY = if (returning) bottomY else topY
                val carColor = if (returning || atB) danger else primary
                // This is false whenever the truck is drawn in the return colour, so the mirror
                // flip and the colour change always happen together.
                val goingRight = !returning && !atB
                // A horizontal scale of -1 about the truck centre mirrors every shape in the
                // block, so the cab and wheels face left without separate coordinates.
                withTransform({
                    scale(
                        scaleX = if (goingRight) 1f else -1f,
                        scaleY = 1f,
                        pivot = Offset(carX, carY),
                    )
                }) {
                    // The white rounded box is drawn first and is larger than the body, so it
                    // covers the path lines behind the truck.
                    drawRoundRect(
                        color = Color.White,
                        topLeft = Offset(carX - 19.dp.toPx(), carY - 17.dp.toPx()),
                        size = Size(38.dp.toPx(), 30.dp.toPx()),
                        cornerRadius = CornerRadius(5.dp.toPx()),
                    )
                    drawRoundRect(
                        carColor,
                        topLeft = Offset(carX - 15.dp.toPx(), carY - 10.dp.toPx()),
                        size = Size(22.dp.toPx(), 15.dp.toPx()),
                        cornerRadius = CornerRadius(2.dp.toPx()),
                    )
                    // The cab is placed at +7dp on the right of the body. When mirrored, it ends
                    // up on the left, which is still the direction of travel.
                    drawRect(
                        carColor,
                        topLeft = Offset(carX + 7.dp.toPx(), carY - 5.dp.toPx()),
                        size = Size(8.dp.toPx(), 10.dp.toPx()),
                    )
                    drawCircle(
                        onSurface,
                        3.dp.toPx(),
                        Offset(carX - 9.dp.toPx(), carY + 7.dp.toPx()),
                    )
                    drawCircle(
                        onSurface,
                        3.dp.toPx(),
                        Offset(carX + 10.dp.toPx(), carY + 7.dp.toPx()),
                    )
                    // This uses the same condition as goingRight, so the white vertical line
                    // inside the body appears only on the unmirrored truck.
                    if (!returning && !atB) {
                        drawLine(
                            Color.White,
                            Offset(carX - 4.dp.toPx(), carY - 7.dp.toPx()),
                            Offset(carX - 4.dp.toPx(), carY + 2.dp.toPx()),
                            strokeWidth = 2.dp.toPx(),
                        )
                    }
                }
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(18.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The legend colours are fixed. In the else case the paths are drawn in the
                // outline colour, while the legend stays primary and danger.
                Text(
                    "실선 → 30개 운반",
                    color = primary,
                    style = MaterialTheme.typography.labelMedium,
                )
                Text(
                    "점선 ← 빈손 복귀",
                    color = danger,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            Text(
                "동선 개념도 · 실제 지도 아님",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * Draws a two-stroke chevron whose point is at (x, y). Each arm runs back 5dp horizontally and 5dp
 * vertically, so the chevron's total height is 10dp.
 */
private fun DrawScope.drawArrow(x: Float, y: Float, dir: Float, color: Color) {
    val size = 5.dp.toPx()
    // The arms start on the side opposite the direction of travel. For example, with dir -1 and
    // 5dp equal to 10px, an arrow at x 164 has its arms starting at 174.
    val tipX = x - dir * size
    drawLine(color, Offset(tipX, y - size), Offset(x, y), 2.dp.toPx(), StrokeCap.Round)
    drawLine(color, Offset(x, y), Offset(tipX, y + size), 2.dp.toPx(), StrokeCap.Round)
}
