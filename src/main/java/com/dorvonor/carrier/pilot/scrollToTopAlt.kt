/*
 * File-private copy of scrollToTop that animates scrolling to offset zero.
 */
package com.dorvonor.carrier.pilot

import androidx.compose.foundation.ScrollState

private suspend fun scrollToTopAlt(scrollState: ScrollState) = scrollState.animateScrollTo(0)
