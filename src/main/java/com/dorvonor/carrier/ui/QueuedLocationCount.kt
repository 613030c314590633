/*
 * Counts entries in the offline location queue stored under the app's files directory.
 */
package com.dorvonor.carrier.ui

import android.content.Context
import com.dorvonor.carrier.data.FileBackedOfflineQueue

internal fun countReceivedLocations(context: Context): Int = FileBackedOfflineQueue(context.filesDir).count()
