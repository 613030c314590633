/*
 * Fetches the stored ammunition requests that the journal keeps for one account, keyed by the
 * configured server's base URL.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileAmmunitionJournal
import com.dorvonor.carrier.data.StoredAmmunitionRequest
import com.dorvonor.carrier.domain.ServerConfig

suspend fun loadRecentRequests(
    journal: MobileAmmunitionJournal,
    server: ServerConfig,
    account: MobileAccount,
): List<StoredAmmunitionRequest> = journal.recentForAccount(server.baseUrl, account)
