/*
 * Stores an actor profile in the journal for an account, passing the profile's raw JSON as a
 * parsed JSONObject.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileActorProfile
import com.dorvonor.carrier.data.MobileCustodyJournal
import org.json.JSONObject

internal suspend fun saveActorProfile(journal: MobileCustodyJournal, account: MobileAccount, profile: MobileActorProfile): MobileActorProfile =
    journal.saveProfile(account, JSONObject(profile.raw))
