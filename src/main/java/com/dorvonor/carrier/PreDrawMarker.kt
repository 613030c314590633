/*
 * Runnable that records the first pre-draw milestone in the startup trace each time it runs.
 */
package com.dorvonor.carrier

import android.view.View

import com.dorvonor.carrier.performance.AppStartupTrace

private class PreDrawMarker(
    private val view: View,
) : Runnable {
    override fun run() {
        AppStartupTrace.mark(AppStartupTrace.Milestone.FIRST_PRE_DRAW)
    }
}
