/*
 * Hands an attempt and its raw review JSON to the journal's save and returns the attempt it gives
 * back.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.MobileAttempt
import com.dorvonor.carrier.data.MobileCustodyJournal

import org.json.JSONObject

internal suspend fun saveRecoveredReview(
    journal: MobileCustodyJournal,
    attempt: MobileAttempt,
    raw: JSONObject,
): MobileAttempt = journal.saveReview(attempt, raw)
