/*
 * Reconciles one stored ammunition request with the server's record of its original command, then
 * reloads the panel. Server and journal calls run on the IO dispatcher, while the Compose state
 * holders are assigned from the caller's context.
 */
package com.dorvonor.carrier.ui

import androidx.compose.runtime.MutableState
import com.dorvonor.carrier.data.AmmunitionFieldSnapshot
import com.dorvonor.carrier.data.AmmunitionIssueDetail
import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileAmmunitionJournal
import com.dorvonor.carrier.data.MobileAmmunitionJson
import com.dorvonor.carrier.data.MobileAuthority
import com.dorvonor.carrier.data.MobileCustodyApi
import com.dorvonor.carrier.data.StoredAmmunitionCensus
import com.dorvonor.carrier.data.StoredAmmunitionNote
import com.dorvonor.carrier.data.StoredAmmunitionRequest
import com.dorvonor.carrier.domain.ServerConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Looks up the server result of a stored request's original command, stores either the
// cancellation receipt or the request receipt, refreshes the panel state and reports the outcome.
internal suspend fun recover(
    api: MobileCustodyApi,
    authority: MobileAuthority,
    account: MobileAccount,
    journal: MobileAmmunitionJournal,
    config: ServerConfig,
    requests: MutableState<List<StoredAmmunitionRequest>>,
    fieldSnapshot: MutableState<AmmunitionFieldSnapshot?>,
    notes: MutableState<List<StoredAmmunitionNote>>,
    census: MutableState<List<StoredAmmunitionCensus>>,
    issueDetail: MutableState<AmmunitionIssueDetail?>,
    searchText: MutableState<String>,
    selectedId: MutableState<String>,
    remarkText: MutableState<String>,
    message: MutableState<String?>,
    request: StoredAmmunitionRequest
) {
    // The lookup uses the original command's id even when a cancellation is attached, so the
    // cancellation is judged by the state of the request it targets.
    val raw = withContext(Dispatchers.IO) { api.ammunitionCommand(authority, account.token, request.original.commandId) }
    val received = MobileAmmunitionJson.receipt(raw, request.original)
    val cancellation = request.cancellation
    // A cancellation receipt is stored only if a cancellation exists, has no receipt yet, and the
    // original is APPROVED or CANCELLED; a PENDING status goes to the else branch instead.
    if (cancellation != null && cancellation.receipt == null && received.status in setOf("APPROVED", "CANCELLED")) {
        withContext(Dispatchers.IO) { journal.cancellationReceipt(request.original, raw) }
        // The journal is reread because cancellationReceipt does not update the requests state
        // itself.
        requests.value = withContext(Dispatchers.IO) { journal.recentForAccount(config.baseUrl, account) }
    } else {
        saveReceipt(journal, config, account, requests, request.original, raw)
    }
    // Runs after either branch so the reloaded panel shows the newly stored receipt.
    refresh(api, authority, account, config, fieldSnapshot, journal, notes, census, requests, issueDetail, searchText, selectedId, remarkText)
    // The pending warning says the cancellation result is unconfirmed and may be resent with the
    // same cancellation text; every other outcome gets the confirmation message.
    message.value = if (request.cancellation != null && received.status == "PENDING") {
        "원래 요청은 아직 승인 대기 중입니다. 취소 결과는 미확정이며 같은 취소 원문으로 다시 전송할 수 있습니다. 거점 권한이 바뀌었다면 관리자에게 원래 요청 번호로 처리를 확인해 주세요."
    } else {
        "원래 요청의 서버 결과와 저장 영수증을 확인했습니다."
    }
}
