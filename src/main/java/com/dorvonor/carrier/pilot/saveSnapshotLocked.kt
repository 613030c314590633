/*
 * Fetches the "snapshot" call and saves it while holding PilotSync's mutex.
 */
package com.dorvonor.carrier.pilot

import kotlinx.coroutines.sync.withLock

suspend fun saveSnapshotLocked(store: PilotStore) = PilotSync.mutex.withLock {
  store.saveSnapshot(PilotApi(store).call("snapshot"))
}
