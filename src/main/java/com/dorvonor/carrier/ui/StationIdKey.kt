/*
 * Maps a station catalog entry to its stationId, for use wherever an entry needs an identifying
 * key.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.domain.StationCatalogEntry

internal object StationIdKey : (StationCatalogEntry) -> String {
    override fun invoke(entry: StationCatalogEntry): String = entry.stationId
}
