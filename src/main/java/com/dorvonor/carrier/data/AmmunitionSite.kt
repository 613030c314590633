/*
 * Describes an ammunition site by id, label and a numeric role version.
 */
package com.dorvonor.carrier.data

data class AmmunitionSite(
    val id: String,
    val label: String,
    val roleVersion: Long
)
