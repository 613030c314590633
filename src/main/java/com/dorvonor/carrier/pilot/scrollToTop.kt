/*
 * Suspends while the scroll state animates back to offset zero.
 */
package com.dorvonor.carrier.pilot

import androidx.compose.foundation.ScrollState

suspend fun scrollToTop(scrollState: ScrollState) = scrollState.animateScrollTo(0)
