/*
 * Pins the item keyed "mobile-custody" to the list top, and does nothing unless that item is
 * currently laid out as visible.
 */
package com.dorvonor.carrier.ui

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToMobileCustodyItem(listState: LazyListState) {
    val mobileCustodyItem = listState.layoutInfo.visibleItemsInfo
        .firstOrNull { item -> item.key == "mobile-custody" }
    mobileCustodyItem?.let { item ->
        listState.scrollToItem(item.index, 0)
    }
}
