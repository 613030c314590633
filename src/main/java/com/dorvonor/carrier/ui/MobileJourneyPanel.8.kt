package com.dorvonor.carrier.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorvonor.carrier.data.MobileReturnCommandDraft
import java.text.DateFormat
import java.util.Date
import java.util.Locale

// Retries the GPS permission request so tracking can resume.
private fun resumeGpsRequest(requestGps: (JourneyPermissionAction) -> Unit) {
    requestGps(JourneyPermissionAction.RESUME)
}

private fun toggleGpsDetail(gpsDetailOpen: MutableState<Boolean>) {
    gpsDetailOpen.value = !gpsDetailOpen.value
}

@Composable
private fun RowScope.GpsDetailToggleLabel(gpsDetailOpen: MutableState<Boolean>) {
    Text(if (gpsDetailOpen.value) "GPS 상세 접기" else "GPS 수신 상태 자세히 보기")
}

@Composable
private fun RowScope.JourneyRefreshLabel(recordChecking: MutableState<Boolean>) {
    Text(if (recordChecking.value) "운행 기록 확인 중…" else "운행 상태 다시 확인")
}

// Confirm button of the journey message dialog; closing clears the message.
@Composable
private fun JourneyMessageConfirmButton(messageState: MutableState<String?>) {
    // Remembered without keys, so the lambda keeps the messageState from the first composition.
    val onClick = remember { { messageState.value = null } }
    TextButton(
        onClick = onClick,
        modifier = Modifier.heightIn(min = 48.dp),
    ) { Text("확인") }
}

@Composable
private fun JourneyMessageText(message: String) {
    Text(message)
}

// Clears the pending return command before running it.
@Composable
internal fun ReturnCommandConfirmButton(
    draft: MobileReturnCommandDraft,
    draftState: MutableState<MobileReturnCommandDraft?>,
    recordChecking: MutableState<Boolean>,
    busy: Boolean,
    submit: (MobileReturnCommandDraft) -> Unit,
) {
    // Keyed on draft and submit so a click never runs an earlier draft. draftState is captured
    // from the first composition.
    val onClick = remember(draft, submit) {
        {
            // Clearing the draft first closes the dialog before submit runs. If submit throws, the
            // draft is already gone.
            draftState.value = null
            submit(draft)
        }
    }
    // Stays disabled while a record check or other work is in progress, so a submit never overlaps
    // either.
    TextButton(
        onClick = onClick,
        modifier = Modifier.heightIn(min = 48.dp),
        enabled = !recordChecking.value && !busy,
    ) { Text("진행") }
}

@Composable
private fun ReturnCommandDismissButton(draftState: MutableState<MobileReturnCommandDraft?>) {
    val onClick = remember { { draftState.value = null } }
    TextButton(
        onClick = onClick,
        modifier = Modifier.heightIn(min = 48.dp),
    ) { Text("취소") }
}

/**
 * Takes epoch milliseconds, with a short date and medium time in Korean format. Null shows the
 * fallback text instead.
 */
internal fun journeyTime(value: Long?): String =
    value?.let { DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, Locale.KOREA).format(Date(it)) }
        ?: "서버 기록 확인 필요"
