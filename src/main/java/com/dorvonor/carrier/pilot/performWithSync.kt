/*
 * Runs a block while holding the same PilotSync mutex that exports use.
 */
package com.dorvonor.carrier.pilot

import kotlinx.coroutines.sync.withLock

suspend fun performWithSync(
    block: () -> Unit
) {
    PilotSync.mutex.withLock {
        block()
    }
}
