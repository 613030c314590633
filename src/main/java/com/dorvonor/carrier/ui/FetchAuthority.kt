/*
 * Fetches the authority context from the custody API.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.MobileAuthority
import com.dorvonor.carrier.data.MobileCustodyApi

internal suspend fun fetchAuthority(api: MobileCustodyApi): MobileAuthority = api.context()
