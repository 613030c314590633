package com.dorvonor.carrier.pilot

import android.content.Context
import android.content.pm.ApplicationInfo

/**
 * Build-level settings of the outdoor pilot.
 */
object PilotConfig {
    /**
     * True on the owner's own (debuggable) build, the device that publishes pilot updates; the
     * field pilot build handed to drivers is not debuggable, so it is never the owner.
     */
    fun isOwner(context: Context): Boolean =
        context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
}
