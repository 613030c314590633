package com.dorvonor.carrier.ui

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.withFrameNanos

internal suspend fun scrollToFirstVisibleIdentifier(
    visibleIds: List<String>,
    firstIdentifier: BringIntoViewRequester
) {
    // With no visible ids there is nothing to reveal, so it returns without waiting a frame.
    if (visibleIds.isEmpty()) {
        return
    }
    // Wait one frame so the first item is laid out before requesting it into view.
    withFrameNanos {}
    firstIdentifier.bringIntoView()
}
