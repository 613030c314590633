/*
 * Groups six boolean flags into one value, the last two defaulting to false.
 */
package com.dorvonor.carrier.update

data class CustodyInstallFacts(
    val queued: Boolean,
    val mobile: Boolean,
    val recovery: Boolean,
    val qr: Boolean,
    val journey: Boolean = false,
    val ammunition: Boolean = false
)
