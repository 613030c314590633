/*
 * Chooses the server call that recovers an attempt's raw JSON: reconciliation when asked for or
 * when the attempt was rejected, otherwise a command lookup.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileAttempt
import com.dorvonor.carrier.data.MobileAuthority
import com.dorvonor.carrier.data.MobileCustodyApi
import org.json.JSONObject

internal suspend fun requestRecoveryRaw(
    reconcile: Boolean,
    attempt: MobileAttempt,
    api: MobileCustodyApi,
    account: MobileAccount,
    original: JSONObject,
    authority: MobileAuthority,
): JSONObject = if (reconcile || attempt.rejection != null) {
    // A non-null rejection forces this branch even when reconcile is false.
    api.reconcile(account.token, attempt.phase, original)
} else {
    // getString throws JSONException if original has no commandId.
    api.getCommand(authority, account.token, original.getString("commandId"))
}
