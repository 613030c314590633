/*
 * Holds the Compose state of a custody panel for one server origin, organization and device, and
 * keeps its shipment catalog tied to the current account. `restore` and `useAuthority` each set an
 * input (the journal state or the authority) and then call `reconcileAccount`. Whenever the
 * account identity, principal or request id changes, `reconcileAccount` replaces the catalog and
 * clears the page error, selection, scans and details.
 */
package com.dorvonor.carrier.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileAuthority
import com.dorvonor.carrier.data.MobileJournalState
import com.dorvonor.carrier.data.MobileShipmentCatalog
import com.dorvonor.carrier.data.MobileShipmentPageIdentity

class MobileCustodyPanelMemory(
    val serverOrigin: String,
    val organizationId: String,
    val deviceId: String,
) {
    val initialRestoreSettled: MutableState<Boolean> = mutableStateOf(false)
    val journalState: MutableState<MobileJournalState?> = mutableStateOf(null)
    val authority: MutableState<MobileAuthority?> = mutableStateOf(null)
    val catalog: MutableState<MobileShipmentCatalog?> = mutableStateOf(null)
    val pageError: MutableState<String?> = mutableStateOf(null)
    val selectedId: MutableState<String?> = mutableStateOf(null)
    val scans: MutableState<List<String>> = mutableStateOf(emptyList())
    val details: MutableState<Boolean> = mutableStateOf(false)
    val notice: MutableState<String?> = mutableStateOf(null)
    val arrivalRefreshProofId: MutableState<String?> = mutableStateOf(null)
    val name: MutableState<String> = mutableStateOf("")
    val workspace: MutableState<CustodyWorkspace> = mutableStateOf(CustodyWorkspace.WORK)
    val navigationRequest: MutableState<CustodyWorkspace?> = mutableStateOf(null)
    /**
     * A plain var, not a `MutableState`, so writing it does not trigger recomposition.
     */
    var externalNavigation = false

    fun restore(restored: MobileJournalState) {
        journalState.value = restored
        if (authority.value == null) {
            // An authority is chosen here only when none is set yet. The last scoped account in
            // the journal's list wins.
            val account = scopedAccounts().lastOrNull()
            if (account != null) {
                // Falls back to 1L when the account has no profile or its profile has no
                // authority.
                val serverNow = account.profile?.authority?.serverNow ?: 1L
                authority.value = MobileAuthority(
                    organizationId = account.identity.organizationId,
                    authorityId = account.identity.authorityId,
                    serverNow = serverNow,
                )
            }
        }
        reconcileAccount()
    }

    fun useAuthority(value: MobileAuthority) {
        // Throws `IllegalArgumentException` for another organization's authority, before any state
        // changes.
        require(value.organizationId == organizationId)
        authority.value = value
        reconcileAccount()
    }

    /**
     * Returns the last scoped account whose `authorityId` matches the current authority, or null
     * if none matches.
     */
    fun currentAccount(): MobileAccount? = scopedAccounts()
        .lastOrNull { it.identity.authorityId == authority.value?.authorityId }

    /**
     * True when the shipments workspace is opened while the current account's
     * catalog has not loaded its first page yet.
     */
    fun needsFirstShipmentPage(destination: CustodyWorkspace): Boolean {
        val shipmentCatalog = catalog.value
        return destination == CustodyWorkspace.SHIPMENTS &&
            shipmentCatalog != null &&
            shipmentCatalog.page == null &&
            shipmentCatalog.accountRequestId == currentAccount()?.requestId
    }

    private fun scopedAccounts(): List<MobileAccount> = journalState.value?.accounts.orEmpty().filter {
        it.identity.serverOrigin == serverOrigin &&
            it.identity.organizationId == organizationId &&
            it.identity.deviceId == deviceId
    }

    private fun reconcileAccount() {
        val account = currentAccount()
        // Null when there is no account or no `principalId`, which makes the catalog null below.
        val identity = account?.profile?.principalId?.let { principal ->
            MobileShipmentPageIdentity(account.identity, principal)
        }
        val currentCatalog = catalog.value
        // For example, the same identity with a new `requestId` fails this check, so the catalog
        // is rebuilt empty.
        val catalogStillCurrent = currentCatalog?.identity == identity &&
            currentCatalog?.accountRequestId == account?.requestId
        if (catalogStillCurrent) return
        // `requireNotNull` cannot throw, because a non-null identity implies a non-null account.
        catalog.value = identity?.let { MobileShipmentCatalog(it, requireNotNull(account).requestId) }
        pageError.value = null
        selectedId.value = null
        scans.value = emptyList()
        details.value = false
        // The `ACCOUNT` workspace is kept. Any other workspace falls back to `WORK`.
        if (workspace.value != CustodyWorkspace.ACCOUNT) workspace.value = CustodyWorkspace.WORK
    }
}
