/*
 * Reads the verified station proof through tracking preferences bound to the application context.
 */
package com.dorvonor.carrier.ui

import android.content.Context
import com.dorvonor.carrier.data.TrackingPreferences

internal fun loadArrivalProof(context: Context) =
    TrackingPreferences(context.applicationContext).readVerifiedStationProof()
