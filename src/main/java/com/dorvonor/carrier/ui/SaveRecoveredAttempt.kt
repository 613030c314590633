/*
 * Stores recovered raw JSON in the journal, using the same branch test as requestRecoveryRaw.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.MobileAttempt
import com.dorvonor.carrier.data.MobileCustodyJournal
import org.json.JSONObject

internal suspend fun saveRecoveredAttempt(
    reconcile: Boolean,
    attempt: MobileAttempt,
    journal: MobileCustodyJournal,
    raw: JSONObject,
): MobileAttempt = if (reconcile || attempt.rejection != null) {
    // Pass the same reconcile flag and attempt that chose the request, or a reply is saved under
    // the wrong kind.
    journal.saveReconciliation(attempt, raw)
} else {
    journal.saveReceipt(attempt, raw)
}
