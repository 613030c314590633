/*
 * Delegates to PilotUpdater.latest to load the newest release.
 */
package com.dorvonor.carrier.pilot

import android.content.Context

internal suspend fun latestRelease(context: Context): PilotRelease = PilotUpdater.latest(context)
