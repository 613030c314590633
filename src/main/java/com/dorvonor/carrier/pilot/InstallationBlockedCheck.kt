/*
 * Forwards to PilotUpdater.installationBlocked; a non-null result is a blocking reason.
 */
package com.dorvonor.carrier.pilot

suspend fun checkInstallationBlocked(
    activity: PilotUpdateActivity,
): String? = PilotUpdater.installationBlocked(activity)
