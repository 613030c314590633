/*
 * History filter values that default to kind and status "ALL" and an empty query.
 */
package com.dorvonor.carrier.data

data class AmmunitionHistoryFilters(val kind: String = "ALL", val status: String = "ALL", val query: String = "")
