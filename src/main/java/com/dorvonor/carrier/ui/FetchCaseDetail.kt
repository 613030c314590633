/*
 * Loads one case's detail by asking the custody API for the row's id with the account token. It
 * then parses that response against the field snapshot and the same row.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.AmmunitionCaseDetail
import com.dorvonor.carrier.data.AmmunitionCaseRow
import com.dorvonor.carrier.data.AmmunitionFieldSnapshot
import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileAmmunitionCasesJson
import com.dorvonor.carrier.data.MobileAuthority
import com.dorvonor.carrier.data.MobileCustodyApi

/**
 * Makes a blocking call with no dispatcher switch, so selectCaseDetail runs it on Dispatchers.IO
 * and handles its exceptions.
 */
internal fun fetchCaseDetail(
    api: MobileCustodyApi,
    authority: MobileAuthority,
    account: MobileAccount,
    row: AmmunitionCaseRow,
    model: AmmunitionFieldSnapshot,
): AmmunitionCaseDetail =
    MobileAmmunitionCasesJson.detail(api.ammunitionCase(authority, account.token, row.id), model, row)
