package com.dorvonor.carrier.ui

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.withFrameNanos

/**
 * Suspends until the next frame so a newly composed section has been laid out before scrolling to
 * it.
 */
private class BringSectionIntoView(
    private val sectionAnchor: BringIntoViewRequester,
) {
    suspend operator fun invoke() {
        // Wait one frame before bringing the section into view.
        withFrameNanos { }
        sectionAnchor.bringIntoView()
    }
}
