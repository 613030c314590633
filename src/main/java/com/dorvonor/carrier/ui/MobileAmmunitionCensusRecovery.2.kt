/*
 * Shows stored ammunition census commands as recovery cards and offers a confirmation dialog for
 * closing an original that the server never accepted. Each card takes its title from the stored
 * request body. Its badge and buttons depend on whether a receipt and a closure are present.
 * Server work is left to the lookup, resend, reconcile and open callbacks. The composable itself
 * only remembers which record is waiting for confirmation and whether its checkbox is ticked.
 */
package com.dorvonor.carrier.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import com.dorvonor.carrier.data.StoredAmmunitionCensus

import org.json.JSONObject

// A start command is its own session; later commands carry the session id in their body.
fun censusOriginalSession(record: StoredAmmunitionCensus): String {
    // The nested "original" object is parsed before the path check, so every record's requestBody
    // must contain it or getJSONObject throws, start commands included.
    val body = JSONObject(record.original.requestBody).getJSONObject("original")
    return if (record.original.path == "census-start") record.original.commandId
    else body.getJSONObject("body").getString("sessionId")
}

@Composable
fun MobileAmmunitionCensusRecovery(
    records: List<StoredAmmunitionCensus>,
    busy: Boolean,
    onLookup: (StoredAmmunitionCensus) -> Unit,
    onResend: (StoredAmmunitionCensus) -> Unit,
    onReconcile: (StoredAmmunitionCensus) -> Unit,
    onOpen: (String) -> Unit,
) {
    // A null pending means no dialog is shown. The close button resets confirmed before setting
    // pending, so a tick from an earlier record never carries over.
    var pending by remember { mutableStateOf<StoredAmmunitionCensus?>(null) }
    var confirmed by remember { mutableStateOf(false) }
    // Keying by commandId keeps remembered state with its record when the list changes. Two
    // records sharing a command id would collide.
    for (record in records) key(record.original.commandId) {
        // A missing receipt means the server outcome is still unknown, whether or not a closure
        // was stored.
        val unknown = record.receipt == null
        val body = JSONObject(record.original.requestBody).getJSONObject("original").getJSONObject("body")
        // Any path other than census-start or census-capture counts as a closing command. Capture
        // titles show afterUnit plus one, so afterUnit 2 reads as unit 3.
        val title = when (record.original.path) {
            "census-start" -> "실사 시작"
            "census-capture" -> "범위 준비 · 단위 ${body.getInt("afterUnit") + 1}"
            else -> if (body.getString("outcome") == "COMPLETE") "전체 실사 마감" else "실사 중단"
        }
        Surface(shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.surfaceContainerLow) {
            Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(title, style = MaterialTheme.typography.titleSmall)
                // The first matching branch wins: unknown with a closure, then unknown, then a
                // NOT_ACCEPTED_CENSUS receipt, then any other receipt status. Only unknown records
                // get the WAITING tone.
                WorkspaceStatusBadge(
                    when {
                        unknown && record.closure != null -> "닫힘 결과 미확정 · 원문 보관"
                        unknown -> "결과 미확정 · 원문 보관"
                        record.receipt?.status == "NOT_ACCEPTED_CENSUS" -> "미접수 확인·닫힘"
                        else -> "서버 접수 확인"
                    },
                    if (unknown) WorkspaceStatusTone.WAITING else WorkspaceStatusTone.NEUTRAL,
                )
                if (unknown) {
                    OutlinedButton(onClick = { onLookup(record) }, enabled = !busy, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text("서버 결과 확인") }
                    OutlinedButton(onClick = { onResend(record) }, enabled = !busy, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text(if (record.closure == null) "같은 실사 원문으로 다시 전송" else "보관한 닫기 원문으로 다시 전송") }
                    // Closing is offered only while no closure is stored. Once one exists, the
                    // resend label above refers to the stored closing body instead.
                    if (record.closure == null) TextButton(onClick = { confirmed = false; pending = record }, enabled = !busy, modifier = Modifier.heightIn(min = 48.dp)) { Text("미접수일 때 원문 닫기") }
                } else if (record.receipt?.status == "ACCEPTED_CENSUS") {
                    // Only an ACCEPTED_CENSUS receipt offers this button, and it resolves the
                    // session through censusOriginalSession when tapped.
                    TextButton(onClick = { onOpen(censusOriginalSession(record)) }, enabled = !busy, modifier = Modifier.heightIn(min = 48.dp)) { Text("처음 열린 실사 보기") }
                }
                // The original body, any closure body and the raw receipt sit in selection
                // containers so they can be copied as stored.
                AmmunitionDisclosure("실사 명령·영수증 원문") {
                    AmmunitionIdentifier("원래 명령 번호", record.original.commandId)
                    SelectionContainer { Text(record.original.requestBody, style = MaterialTheme.typography.bodySmall) }
                    record.closure?.let {
                        AmmunitionIdentifier("보관한 닫기 명령 번호", it.commandId)
                        SelectionContainer { Text(it.requestBody, style = MaterialTheme.typography.bodySmall) }
                    }
                    record.receipt?.let { SelectionContainer { Text(it.raw, style = MaterialTheme.typography.bodySmall) } }
                }
            }
        }
    }
    // The dialog lives outside the loop, so at most one is shown. Confirming needs a tick and not
    // busy, and it clears pending before calling onReconcile.
    pending?.let { record ->
        AlertDialog(
            onDismissRequest = { if (!busy) pending = null },
            title = { Text("미접수 원문 닫기") },
            text = {
                Column(Modifier.heightIn(max = 440.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("이미 접수됐다면 원래 영수증을 가져옵니다. 미접수면 같은 원문의 나중 접수를 막습니다. 원문과 닫힘 기록은 보관합니다.")
                    AmmunitionIdentifier("원래 실사 명령", record.original.commandId)
                    // The whole row handles the toggle with a 48dp minimum height. The Checkbox
                    // gets a null callback so each tap is handled once, by the row.
                    Row(Modifier.fillMaxWidth().heightIn(min = 48.dp).toggleable(confirmed, enabled = !busy, role = Role.Checkbox, onValueChange = { confirmed = it }), verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(confirmed, null, enabled = !busy); Text("미접수일 때 원문을 닫는 것을 확인했습니다.", Modifier.weight(1f))
                    }
                }
            },
            confirmButton = { TextButton(onClick = { pending = null; onReconcile(record) }, enabled = !busy && confirmed) { Text("결과 확인") } },
            dismissButton = { TextButton(onClick = { pending = null }, enabled = !busy) { Text("뒤로") } },
        )
    }
}
