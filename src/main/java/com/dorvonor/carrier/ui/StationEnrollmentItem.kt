/*
 * Renders one station catalog entry as a selectable option. The option is marked selected when its
 * stationId matches the shared selection and is disabled while registering is true. Choosing it
 * writes its stationId into selectedStationId.
 */
package com.dorvonor.carrier.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dorvonor.carrier.domain.StationCatalogEntry

@Composable
internal fun LazyItemScope.StationEnrollmentItem(
    index: Int,
    items: List<StationCatalogEntry>,
    selectedStationId: MutableState<String>,
    registering: MutableState<Boolean>,
) {
    val entry = items[index]
    StationOption(
        entry = entry,
        selected = selectedStationId.value == entry.stationId,
        enabled = !registering.value,
        onSelect = { selectedStationId.value = entry.stationId },
    )
}
