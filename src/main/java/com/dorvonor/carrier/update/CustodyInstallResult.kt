/*
 * Holds an optional install attempt, an optional message, and a damaged-receipt flag that defaults
 * to false.
 */
package com.dorvonor.carrier.update

data class CustodyInstallResult(
    val attempt: CustodyInstallAttempt?,
    val message: String?,
    val damagedReceipt: Boolean = false
)
