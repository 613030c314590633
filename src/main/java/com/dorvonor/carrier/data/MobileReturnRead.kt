/*
 * Holds one read result: context, an optional state, server time and raw text.
 */
package com.dorvonor.carrier.data

data class MobileReturnRead(
    val context: MobileReturnContext,
    val state: MobileReturnState?,
    val serverTimeEpochMs: Long,
    val raw: String,
)
