/*
 * Holds the settings for filtering the issue list, with status "OPEN" and an empty query as
 * defaults.
 */
package com.dorvonor.carrier.data

data class AmmunitionIssueFilters(
    val status: String = "OPEN",
    val query: String = ""
)
