/*
 * Immutable value grouping one release's version, code, size, digest, path and changes.
 */
package com.dorvonor.carrier.pilot

data class PilotRelease(
    val version: String,
    val code: Long,
    val bytes: Long,
    val sha256: String,
    val path: String,
    val changes: List<String>
)
