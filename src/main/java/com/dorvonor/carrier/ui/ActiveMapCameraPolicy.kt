/*
 * Picks the next automatic camera fit: the road once, then current-and-destination once, and
 * nothing at all after the user takes control.
 */
package com.dorvonor.carrier.ui

internal class ActiveMapCameraPolicy {
    private var overviewFitted = false
    private var roadFitted = false
    private var userControlled = false

    fun next(hasCurrent: Boolean, hasRoad: Boolean): ActiveMapAutoFocus? {
        if (userControlled) return null
        return when {
            hasRoad && !roadFitted -> ActiveMapAutoFocus.ROAD
            hasCurrent && !overviewFitted -> ActiveMapAutoFocus.CURRENT_AND_DESTINATION
            else -> null
        }
    }

    fun fitted(focus: ActiveMapAutoFocus) {
        // A road fit also counts as the overview, so no current-and-destination fit follows it.
        overviewFitted = true
        if (focus == ActiveMapAutoFocus.ROAD) roadFitted = true
    }

    fun userTookControl() {
        userControlled = true
    }
}
