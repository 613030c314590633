/*
 * Reads the account's recent stored ammunition requests from the journal, keyed by the server's
 * base URL and the account.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileAmmunitionJournal
import com.dorvonor.carrier.data.StoredAmmunitionRequest
import com.dorvonor.carrier.domain.ServerConfig

internal suspend fun loadRecentAmmunitionRecords(
    journal: MobileAmmunitionJournal,
    server: ServerConfig,
    account: MobileAccount,
): List<StoredAmmunitionRequest> = journal.recentForAccount(server.baseUrl, account)
