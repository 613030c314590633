/*
 * Jumps the list to its first item without animation, then posts the destination as a pending
 * navigation request.
 */
package com.dorvonor.carrier.ui

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToTopAndNavigate(
    listState: LazyListState,
    memory: MobileCustodyPanelMemory,
    destination: CustodyWorkspace
) {
    listState.scrollToItem(0)
    memory.navigationRequest.value = destination
}
