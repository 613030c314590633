/*
 * Yields once so queued coroutines run before the model is notified.
 */
package com.dorvonor.carrier.update

import kotlinx.coroutines.yield

internal class ReturnedToAppNotifier(private val model: CustodyUpdateModel) {
    suspend fun notifyReturned() {
        yield()
        model.returnedToApp()
    }
}
