/*
 * Saves a verified shipment in the custody journal and returns what the journal gives back.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.MobileCustodyJournal
import com.dorvonor.carrier.data.MobileShipment

internal suspend fun saveSelectedShipment(
    journal: MobileCustodyJournal,
    verified: MobileShipment,
): MobileShipment = journal.saveShipment(verified)
