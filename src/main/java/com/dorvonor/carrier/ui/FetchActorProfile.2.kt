/*
 * Requests the actor profile from the custody API for one authority, sending the saved account's
 * token along with the request that account builds.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileActorProfile
import com.dorvonor.carrier.data.MobileAuthority
import com.dorvonor.carrier.data.MobileCustodyApi

internal suspend fun fetchActorProfile(
    api: MobileCustodyApi,
    authority: MobileAuthority,
    saved: MobileAccount,
): MobileActorProfile = api.actorRequest(authority, saved.token, saved.request())
