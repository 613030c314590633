/*
 * Sends an attempt's stored confirmation JSON through api.confirm with the saved token and the
 * attempt's phase; a null confirmation throws IllegalArgumentException before any call.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileAttempt
import com.dorvonor.carrier.data.MobileCustodyApi
import org.json.JSONObject

internal fun confirmCustodyAttempt(
    api: MobileCustodyApi,
    saved: MobileAccount,
    attempt: MobileAttempt,
): JSONObject =
    api.confirm(saved.token, attempt.phase, JSONObject(requireNotNull(attempt.confirmation)))
