/*
 * Suspends until PilotSync.flush finishes with the given context, returning its result.
 */
package com.dorvonor.carrier.pilot

import android.content.Context

suspend fun flushPilotSync(context: Context) = PilotSync.flush(context)
