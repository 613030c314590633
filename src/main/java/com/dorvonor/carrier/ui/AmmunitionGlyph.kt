/*
 * A fixed set of twelve glyph choices.
 */
package com.dorvonor.carrier.ui

internal enum class AmmunitionGlyph {
    STOCK,
    LOCATION,
    RECEIVE,
    ISSUE,
    USE,
    RETURN,
    STOCKTAKE,
    HISTORY,
    CASE,
    HELP,
    SEARCH,
    REFRESH,
}
