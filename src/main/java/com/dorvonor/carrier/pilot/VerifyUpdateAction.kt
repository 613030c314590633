/*
 * Throws IllegalStateException with the block reason if installation is blocked, and otherwise
 * verifies the file against the release.
 */
package com.dorvonor.carrier.pilot

import java.io.File

suspend fun verifyUpdate(
    activity: PilotUpdateActivity,
    file: File,
    release: PilotRelease,
) {
    PilotUpdater.installationBlocked(activity)
        ?.let { block -> throw IllegalStateException(block) }
    PilotUpdater.verify(activity, file, release)
}
