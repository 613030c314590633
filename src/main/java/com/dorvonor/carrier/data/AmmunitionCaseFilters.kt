/*
 * Holds a status and query, defaulting status to "ALL" and query to empty.
 */
package com.dorvonor.carrier.data

data class AmmunitionCaseFilters(
    val status: String = "ALL",
    val query: String = "",
)
