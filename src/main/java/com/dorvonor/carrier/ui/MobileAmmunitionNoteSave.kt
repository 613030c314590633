/*
 * Saves an ammunition case note in two stages: it first keeps a draft on the device through the
 * journal, then submits it to the custody API and stores the server receipt. Progress is shown
 * through Compose state, the callbacks refresh notes after each stage, and busy is always cleared.
 */
package com.dorvonor.carrier.ui

import androidx.compose.runtime.MutableState
import com.dorvonor.carrier.data.AmmunitionCaseRow
import com.dorvonor.carrier.data.AmmunitionFieldSnapshot
import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileAmmunitionJournal
import com.dorvonor.carrier.data.MobileAmmunitionNotesJson
import com.dorvonor.carrier.data.MobileApiException
import com.dorvonor.carrier.data.MobileCustodyApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runMobileAmmunitionNoteSave(
    model: AmmunitionFieldSnapshot,
    selected: AmmunitionCaseRow,
    text: MutableState<String>,
    message: MutableState<String?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    journal: MobileAmmunitionJournal,
    api: MobileCustodyApi,
    account: MobileAccount,
    onNotesChanged: suspend () -> Unit,
    onSaved: () -> Unit,
    onUnavailable: (String) -> Unit,
) {
    // True once the note text has been kept on the device, which decides the failure message.
    var stored = false
    try {
        val draft = MobileAmmunitionNotesJson.draft(model, selected, text.value.trim())
        // The draft is written before any network call, so a failed submit still leaves the text
        // on the device.
        withContext(Dispatchers.IO) { prepareNoteDraft(journal, draft) }
        stored = true
        // Input is cleared only after local storage succeeds, so an earlier failure keeps the
        // typed text.
        text.value = ""
        onNotesChanged()
        message.value = "노트 원문을 기기에 보관했습니다. 서버 결과를 확인하고 있습니다."

        val raw = withContext(Dispatchers.IO) { submitAmmunitionNoteRequest(api, account, draft) }
        // This shadows the flag, and the catch block still reads the outer one.
        val stored = withContext(Dispatchers.IO) {
            saveNoteReceipt(journal, draft, raw)
        }
        onNotesChanged()
        // Only ACCEPTED_NOTE counts as accepted; a null receipt or any other status gets the
        // unaccepted message.
        message.value = if (stored.receipt?.status == "ACCEPTED_NOTE") {
            "조사 노트를 저장하고 원래 영수증을 보관했습니다."
        } else {
            "미접수로 닫은 노트입니다. 원문과 닫힘 영수증을 보관합니다."
        }
        onSaved()
    } catch (cause: CancellationException) {
        // Rethrown so that cancelling the coroutine is not shown as a save failure.
        throw cause
    } catch (cause: Exception) {
        error.value = ammunitionFailureMessage(cause)
        message.value = if (stored) {
            "노트 원문은 이 기기에 보관했습니다. 상세를 닫고 ‘노트 결과 확인’ 또는 ‘같은 노트 다시 전송’을 이용해 주세요."
        } else {
            "노트 저장을 시작하지 못했습니다. 입력한 내용을 유지하고 원래 보관함 상태를 확인해 주세요."
        }
        // The error text was set just above, so requireNotNull holds when it is passed on for 401
        // or 403.
        if (cause is MobileApiException && cause.status in setOf(401, 403)) onUnavailable(requireNotNull(error.value))
    } finally {
        busy.value = false
    }
}
