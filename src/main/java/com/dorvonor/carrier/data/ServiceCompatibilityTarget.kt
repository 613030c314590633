/*
 * Role and server chosen by target, and whether each came from saved settings.
 */
package com.dorvonor.carrier.data

data class ServiceCompatibilityTarget(
    val role: CompatibilityRole,
    val roleWasSelected: Boolean,
    val serverUrl: String,
    val usesBuildDefault: Boolean,
)
