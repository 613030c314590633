/*
 * Stores a fetched actor profile in the journal under the saved account, wrapping its raw value in
 * a JSONObject, and returns the journal's result.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileActorProfile
import com.dorvonor.carrier.data.MobileCustodyJournal

import org.json.JSONObject

internal suspend fun persistActorProfile(
    journal: MobileCustodyJournal,
    saved: MobileAccount,
    profile: MobileActorProfile,
): MobileActorProfile = journal.saveProfile(saved, JSONObject(profile.raw))
