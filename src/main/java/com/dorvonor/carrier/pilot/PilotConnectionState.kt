/*
 * Holds a title, a detail line, and whether the status needs attention.
 */
package com.dorvonor.carrier.pilot

data class PilotConnectionState(val title: String, val detail: String, val needsAttention: Boolean)
