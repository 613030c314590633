/*
 * Sends a stored note's original request body, with the account token, to the note reconcile call
 * and returns the reply string.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileCustodyApi
import com.dorvonor.carrier.data.StoredAmmunitionNote

suspend fun reconcileNote(api: MobileCustodyApi, account: MobileAccount, original: StoredAmmunitionNote): String =
    api.ammunitionNoteReconcile(account.token, original.original.requestBody)
