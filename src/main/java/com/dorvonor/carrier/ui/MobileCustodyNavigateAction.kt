/*
 * Builds the callback for choosing a workspace: the returned lambda takes the selected
 * CustodyWorkspace and forwards it to mobileCustodyNavigate, together with every dependency and
 * state holder captured here.
 */
package com.dorvonor.carrier.ui

import androidx.compose.runtime.MutableState
import com.dorvonor.carrier.data.MobileAuthority
import com.dorvonor.carrier.data.MobileCustodyApi
import com.dorvonor.carrier.data.MobileCustodyJournal
import com.dorvonor.carrier.data.MobileShipmentCatalog
import com.dorvonor.carrier.domain.ServerConfig
import kotlinx.coroutines.CoroutineScope

/**
 * Plain values such as busy, server, organizationId and deviceId are captured when the lambda is
 * built, not when it runs; the selected workspace is passed as the last argument.
 */
internal fun custodyWorkspaceSelected(
    busy: Boolean,
    coroutine: CoroutineScope,
    onPageNavigation: suspend () -> Unit,
    memory: MobileCustodyPanelMemory,
    workspace: MutableState<CustodyWorkspace>,
    catalog: MutableState<MobileShipmentCatalog?>,
    authority: MutableState<MobileAuthority?>,
    journal: MobileCustodyJournal,
    server: ServerConfig?,
    organizationId: String?,
    deviceId: String?,
    pageError: MutableState<String?>,
    api: MobileCustodyApi,
    notice: MutableState<String?>,
    working: MutableState<Boolean>
) = { selected: CustodyWorkspace ->
    mobileCustodyNavigate(
        busy, coroutine, onPageNavigation, memory, workspace,
        catalog, authority, journal, server, organizationId,
        deviceId, pageError, api, notice, working, selected
    )
}
