/*
 * Loads the actor profile for a saved account by calling the custody API with that account's
 * token.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileActorProfile
import com.dorvonor.carrier.data.MobileAuthority
import com.dorvonor.carrier.data.MobileCustodyApi

internal suspend fun fetchActorProfile(api: MobileCustodyApi, authority: MobileAuthority, saved: MobileAccount): MobileActorProfile =
    api.actorMe(authority, saved.token)
