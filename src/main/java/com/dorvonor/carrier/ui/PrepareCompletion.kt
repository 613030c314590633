/*
 * Asks the store to prepare completion for the delivery's scope, stamped with the current
 * wall-clock time in epoch milliseconds.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.DeliveryRecoveryStore
import com.dorvonor.carrier.data.RecoverableDelivery

internal suspend fun prepareCompletion(
    store: DeliveryRecoveryStore,
    target: RecoverableDelivery
): RecoverableDelivery? = store.prepareCompletion(target.scope, System.currentTimeMillis())
