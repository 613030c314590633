/*
 * Fetches the review JSON for an attempt's reviewId from the custody API, authorized by the
 * authority and account token.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileAttempt
import com.dorvonor.carrier.data.MobileAuthority
import com.dorvonor.carrier.data.MobileCustodyApi
import org.json.JSONObject

internal suspend fun requestReview(
    api: MobileCustodyApi,
    authority: MobileAuthority,
    account: MobileAccount,
    attempt: MobileAttempt,
): JSONObject = api.getReview(authority, account.token, attempt.reviewId)
