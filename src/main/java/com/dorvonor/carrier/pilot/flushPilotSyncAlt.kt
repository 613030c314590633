/*
 * File-private copy of flushPilotSync that delegates to PilotSync.flush with the context.
 */
package com.dorvonor.carrier.pilot

import android.content.Context

private suspend fun flushPilotSyncAlt(context: Context) = PilotSync.flush(context)
