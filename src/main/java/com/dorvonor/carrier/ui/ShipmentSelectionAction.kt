/*
 * Completes a shipment pick by awaiting page navigation, then storing the shipment's id, clearing
 * scans, hiding details and opening the WORK workspace.
 */
package com.dorvonor.carrier.ui

import androidx.compose.runtime.MutableState
import com.dorvonor.carrier.data.MobileShipment

internal suspend fun finishShipmentSelection(
    onPageNavigation: suspend () -> Unit,
    shipment: MobileShipment,
    selectedId: MutableState<String?>,
    scans: MutableState<List<String>>,
    details: MutableState<Boolean>,
    workspace: MutableState<CustodyWorkspace>
) {
    // State is updated only after navigation returns; if navigation throws, the previous selection
    // stays.
    onPageNavigation()
    selectedId.value = shipment.scope.shipmentId
    scans.value = emptyList()
    details.value = false
    workspace.value = CustodyWorkspace.WORK
}
