/*
 * Animates the list back to its first item when the tracking runtime reports that it is preparing
 * to resume.
 */
package com.dorvonor.carrier.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import com.dorvonor.carrier.tracking.TrackingRuntimeState

internal suspend fun scrollWhenPreparingResume(
    listState: LazyListState,
    runtime: State<TrackingRuntimeState>
) {
    // The flag is read once per call and is not observed afterward.
    if (runtime.value.preparingResume) {
        listState.animateScrollToItem(0)
    }
}
