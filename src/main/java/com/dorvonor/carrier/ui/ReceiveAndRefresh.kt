/*
 * Handles a stored ammunition request whose state on the server is not yet known. The reconcile
 * call runs on the IO dispatcher. Its raw string reply goes, together with the request's draft, to
 * saveReceipt. The saved outcome then decides which notice text is shown. refresh reloads every
 * displayed state afterwards, so it runs only once the receipt has been saved.
 */
package com.dorvonor.carrier.ui

import androidx.compose.runtime.MutableState
import com.dorvonor.carrier.data.AmmunitionFieldSnapshot
import com.dorvonor.carrier.data.AmmunitionIssueDetail
import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileAmmunitionJournal
import com.dorvonor.carrier.data.MobileAuthority
import com.dorvonor.carrier.data.MobileCustodyApi
import com.dorvonor.carrier.data.StoredAmmunitionCensus
import com.dorvonor.carrier.data.StoredAmmunitionNote
import com.dorvonor.carrier.data.StoredAmmunitionRequest
import com.dorvonor.carrier.domain.ServerConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reconciles the original request with the server, stores the receipt, shows the outcome and refreshes. */
suspend fun receiveAndRefresh(
    original: StoredAmmunitionRequest,
    api: MobileCustodyApi,
    account: MobileAccount,
    journal: MobileAmmunitionJournal,
    server: ServerConfig,
    records: MutableState<List<StoredAmmunitionRequest>>,
    notice: MutableState<String?>,
    authority: MobileAuthority,
    snapshot: MutableState<AmmunitionFieldSnapshot?>,
    noteRecords: MutableState<List<StoredAmmunitionNote>>,
    census: MutableState<List<StoredAmmunitionCensus>>,
    chosenIssue: MutableState<AmmunitionIssueDetail?>,
    issueId: MutableState<String>,
    siteId: MutableState<String>,
    lotId: MutableState<String>,
) {
    // Keeps the network call off the calling dispatcher. The result is the server's unparsed reply
    // string.
    val result = withContext(Dispatchers.IO) { reconcileRequest(api, account, original) }
    val outcome = saveReceipt(journal, server, account, records, original.original, result)
    // Only a receipt whose status is exactly NOT_ACCEPTED gets the first message. Any other
    // status, or a null receipt, falls through to the second message.
    notice.value =
        if (outcome.receipt?.status == "NOT_ACCEPTED") {
            // The server reports the request as not accepted.
            "미접수를 확인하고 원래 요청을 닫았습니다. 기록을 보존하며 같은 원문은 나중에도 실행되지 않습니다."
        } else {
            "서버에 접수된 원래 요청을 찾았습니다. 보관한 승인 결과를 확인해 주세요."
        }
    refresh(
        api, authority, account, server, snapshot, journal, noteRecords, census, records,
        chosenIssue, issueId, siteId, lotId,
    )
}
