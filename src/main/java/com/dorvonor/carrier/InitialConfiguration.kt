/*
 * Loads saved tracking settings through TrackingPreferences and hands back the preferences object,
 * the loaded configuration and any role whose guide is still pending. The whole read runs inside
 * the settings-read startup trace phase.
 */
package com.dorvonor.carrier

import com.dorvonor.carrier.data.SavedTrackingConfiguration
import com.dorvonor.carrier.data.TrackingPreferences
import com.dorvonor.carrier.domain.DeviceRole
import com.dorvonor.carrier.performance.AppStartupTrace

private fun MainActivity.readInitialConfiguration(): Triple<TrackingPreferences, SavedTrackingConfiguration, DeviceRole?> {
    val trackingPreferences = TrackingPreferences(applicationContext)
    val loadedConfig = trackingPreferences.load()
    val currentRole = loadedConfig.deviceRole

    // Only keep the role if its guide hasn't been seen yet
    val roleToInitialize = currentRole?.takeUnless(trackingPreferences::hasSeenGuide)

    return Triple(trackingPreferences, loadedConfig, roleToInitialize)
}

internal fun MainActivity.measureInitialConfiguration(): Triple<TrackingPreferences, SavedTrackingConfiguration, DeviceRole?> =
    AppStartupTrace.measure(AppStartupTrace.Phase.SETTINGS_READ) {
        readInitialConfiguration()
    }
