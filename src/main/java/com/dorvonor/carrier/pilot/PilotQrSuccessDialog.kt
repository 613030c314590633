/*
 * Shows a success dialog built from a stored JSON string with id, title, detail and at fields, and
 * plays a long-press haptic once for each id. The JSON is parsed again only when the raw string
 * changes. Back presses and outside taps are ignored, so onConfirm is the only way to close it.
 */
package com.dorvonor.carrier.pilot

import android.view.HapticFeedbackConstants
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import org.json.JSONObject

private val goToOperationLabel: @Composable RowScope.() -> Unit = { Text("확인 · 운행 화면으로") }

@Composable
internal fun PilotQrSuccessDialog(raw: String, onConfirm: () -> Unit) {
    // Parsing is keyed on raw. A string missing any of the fields read below throws a
    // JSONException when the dialog composes.
    val json = remember(raw) { JSONObject(raw) }
    val view = LocalView.current
    val primary = MaterialTheme.colorScheme.primary
    // Keyed on the notice id, so recomposition does not repeat the vibration, but a new notice
    // with a different id does.
    LaunchedEffect(json.getString("id")) {
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
    }
    AlertDialog(
        onDismissRequest = {},
        icon = {
            Canvas(Modifier.size(58.dp)) {
                // Draws a faint filled circle and a two-stroke check mark. The points are
                // fractions of the canvas size, so the mark scales with the 58 dp box; for
                // example, the corner of the check sits 43% across and 68% down.
                drawCircle(primary.copy(alpha = 0.12f))
                val width = size.width
                val height = size.height
                drawLine(primary, Offset(width * 0.25f, height * 0.51f), Offset(width * 0.43f, height * 0.68f), 5.dp.toPx(), cap = StrokeCap.Round)
                drawLine(primary, Offset(width * 0.43f, height * 0.68f), Offset(width * 0.76f, height * 0.32f), 5.dp.toPx(), cap = StrokeCap.Round)
            }
        },
        title = { Text(json.getString("title")) },
        text = {
            Column(
                Modifier
                    .heightIn(max = 340.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Long detail text scrolls inside an area at most 340 dp tall, so the confirm
                // button stays in view.
                Text(json.getString("detail"))
                // The time shown comes from the notice's at field.
                Text("서버 확인 시각 · ${pilotTime(json.getLong("at"))}", style = MaterialTheme.typography.labelMedium)
            }
        },
        confirmButton = {
            Button(onClick = onConfirm, Modifier.fillMaxWidth().heightIn(min = 52.dp)) { Text("확인") }
        },
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
        ),
    )
}
