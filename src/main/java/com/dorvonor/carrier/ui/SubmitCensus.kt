/*
 * Submits an ammunition census in a fixed order: identity check, journal preparation, network
 * submit, journal receipt, then census list reloads. Blocking journal and API calls run on
 * Dispatchers.IO, while reloadCensuses and refresh run on the caller's context. The first reload
 * runs before the request, so the prepared entry is already in censusRecords even if the submit
 * throws.
 */
package com.dorvonor.carrier.ui

import androidx.compose.runtime.MutableState
import com.dorvonor.carrier.data.AmmunitionCensusDraft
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

internal suspend fun submitCensus(
    original: AmmunitionCensusDraft,
    snapshot: MutableState<AmmunitionFieldSnapshot?>,
    journal: MobileAmmunitionJournal,
    config: ServerConfig,
    account: MobileAccount,
    censusRecords: MutableState<List<StoredAmmunitionCensus>>,
    api: MobileCustodyApi,
    authority: MobileAuthority,
    noteRecords: MutableState<List<StoredAmmunitionNote>>,
    records: MutableState<List<StoredAmmunitionRequest>>,
    chosenIssue: MutableState<AmmunitionIssueDetail?>,
    issueId: MutableState<String>,
    siteId: MutableState<String>,
    lotId: MutableState<String>,
) {
    // 네트워크 전에 최신 현장 상태와 저장된 초안이 일치하는지 검사합니다.
    val current = snapshot.value
    // A null snapshot gives a null identity, so this throws unless the draft's identity is also
    // null.
    if (current?.identity != original.identity) error("현재 담당자·원장 상태를 다시 확인해 주세요.")
    withContext(Dispatchers.IO) { prepareCensusDraft(journal, original) }
    reloadCensuses(journal, config, account, censusRecords)
    val raw = withContext(Dispatchers.IO) { submitCensusRaw(api, account, original) }
    // The receipt pairs the raw response with the same draft that was prepared above.
    withContext(Dispatchers.IO) { censusReceiptFor(journal, original, raw) }
    // Reloads again so censusRecords shows the state left by the receipt.
    reloadCensuses(journal, config, account, censusRecords)
    // census-capture 이외의 경로는 현장 상태 전체를 다시 불러옵니다.
    if (original.path != "census-capture") {
        refresh(api, authority, account, config, snapshot, journal, noteRecords, censusRecords, records, chosenIssue, issueId, siteId, lotId)
    }
}
