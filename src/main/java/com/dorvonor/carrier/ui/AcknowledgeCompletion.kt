/*
 * Records a successful tracking response in the recovery store under the target delivery's scope
 * and returns the store's resulting record, or null.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.DeliveryRecoveryStore
import com.dorvonor.carrier.data.RecoverableDelivery
import com.dorvonor.carrier.data.TrackingApiOutcome

internal suspend fun acknowledgeCompletion(
    store: DeliveryRecoveryStore,
    target: RecoverableDelivery,
    result: TrackingApiOutcome
): RecoverableDelivery? {
    // The caller must pass a Success outcome; any other outcome makes this cast throw
    // ClassCastException.
    val event = (result as TrackingApiOutcome.Success).response
    return store.acknowledge(target.scope, event)
}
