/*
 * Tells the store that the delivery's scope needs a fresh proof and returns the store's result.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.DeliveryRecoveryStore
import com.dorvonor.carrier.data.RecoverableDelivery

internal suspend fun requireFreshProof(
    store: DeliveryRecoveryStore,
    target: RecoverableDelivery
) = store.requireFreshProof(target.scope)
