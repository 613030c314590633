/*
 * Registers an account in the journal, using the display name held in a Compose state with
 * surrounding whitespace trimmed.
 */
package com.dorvonor.carrier.ui

import androidx.compose.runtime.MutableState

import com.dorvonor.carrier.data.CustodyDraftIdentity
import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileCustodyJournal

import java.util.UUID

/**
 * Every call draws a new random UUID, so a repeated registration gets a different device id.
 */
internal suspend fun registerNewAccount(
    journal: MobileCustodyJournal,
    identity: CustodyDraftIdentity,
    nameDelegate: MutableState<String>,
): MobileAccount = journal.registerAccount(
    identity = identity,
    displayName = nameDelegate.value.trim(),
    deviceId = UUID.randomUUID().toString(),
)
