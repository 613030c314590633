/*
 * A suspend wrapper that returns the custody journal's finalized form of an attempt.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.MobileAttempt
import com.dorvonor.carrier.data.MobileCustodyJournal

internal suspend fun loadFinalizedAttempt(
    journal: MobileCustodyJournal,
    attempt: MobileAttempt,
): MobileAttempt = journal.finalizedAttempt(attempt)
