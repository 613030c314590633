/*
 * Runs the shared field refresh, passing it every Compose state holder it may update, and only
 * after it returns sets a user-facing notice. Because refresh is a suspending call made directly,
 * any exception it throws skips the notice, so the message appears only when the reload finished.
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

internal suspend fun refreshAmmunitionAndNotify(api: MobileCustodyApi, authority: MobileAuthority, account: MobileAccount, config: ServerConfig, snapshot: MutableState<AmmunitionFieldSnapshot?>, journal: MobileAmmunitionJournal, noteRecords: MutableState<List<StoredAmmunitionNote>>, censusRecords: MutableState<List<StoredAmmunitionCensus>>, records: MutableState<List<StoredAmmunitionRequest>>, chosenIssue: MutableState<AmmunitionIssueDetail?>, issueId: MutableState<String>, siteId: MutableState<String>, lotId: MutableState<String>, notice: MutableState<String?>) {
    // The argument order matches the final refresh in submitCensus; notice is the one state this
    // wrapper adds.
    refresh(api, authority, account, config, snapshot, journal, noteRecords, censusRecords, records, chosenIssue, issueId, siteId, lotId)
    notice.value = "현재 담당자 연결과 거점 재고를 확인했습니다."
}
