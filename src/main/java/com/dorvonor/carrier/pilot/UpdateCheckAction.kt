/*
 * Passes the scope and the shared busy, message, release and apk states unchanged, in the same
 * order, to PilotUpdateActivity.check.
 */
package com.dorvonor.carrier.pilot

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope

fun runUpdateCheck(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    activity: PilotUpdateActivity,
    release: MutableState<PilotRelease?>,
    apk: MutableState<File?>,
) = PilotUpdateActivity.check(
    scope,
    busy,
    message,
    activity,
    release,
    apk,
)
