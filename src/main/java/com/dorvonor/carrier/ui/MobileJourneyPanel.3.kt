package com.dorvonor.carrier.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.dorvonor.carrier.data.CustodyDraftIdentity
import com.dorvonor.carrier.data.CustodyDraftScope
import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileCustodyJournal
import com.dorvonor.carrier.data.MobileJourneyEntry
import com.dorvonor.carrier.data.MobileJourneyJournal
import com.dorvonor.carrier.data.MobileJourneyMode
import com.dorvonor.carrier.data.MobileJourneyResponse
import com.dorvonor.carrier.data.MobileReturnCommandDraft
import com.dorvonor.carrier.data.MobileReturnContext
import com.dorvonor.carrier.data.MobileReturnRead
import com.dorvonor.carrier.data.MobileReturnSession
import com.dorvonor.carrier.data.MobileReturnTrackingKey
import com.dorvonor.carrier.domain.ServerConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

private fun readFlagA(state: MutableState<Boolean>) = state.value
private fun writeFlagA(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlagB(state: MutableState<Boolean>) = state.value
private fun writeFlagB(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlagC(state: MutableState<Boolean>) = state.value
private fun writeFlagC(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readLong(state: MutableState<Long>) = state.value
private fun writeLong(state: MutableState<Long>, value: Long) { state.value = value }
private fun readEntry(state: MutableState<MobileJourneyEntry?>) = state.value
private fun writeEntry(state: MutableState<MobileJourneyEntry?>, value: MobileJourneyEntry?) { state.value = value }
private fun readResponse(state: MutableState<MobileJourneyResponse?>) = state.value
private fun readReturnRead(state: MutableState<MobileReturnRead?>) = state.value
private fun readPermissionAction(state: MutableState<JourneyPermissionAction?>) = state.value
private fun readCommandDraft(state: MutableState<MobileReturnCommandDraft?>) = state.value
private fun readReturnSession(state: MutableState<MobileReturnSession?>) = state.value
private fun readCloseable(state: MutableState<AutoCloseable?>) = state.value
private fun readText1(state: MutableState<String>) = state.value
private fun readText2(state: MutableState<String>) = state.value
private fun readText3(state: MutableState<String>) = state.value
private fun readPair(state: MutableState<Pair<String, String>?>) = state.value
private fun readMode(state: MutableState<MobileJourneyMode>) = state.value

/**
 * Reports a selection as held while busy, while a permission action is pending, or while a return
 * session or command draft exists.
 */
private fun reportSelection(
    onSelectionChanged: (Boolean) -> Unit,
    busy: MutableState<Boolean>,
    permission: MutableState<JourneyPermissionAction?>,
    session: MutableState<MobileReturnSession?>,
    draft: MutableState<MobileReturnCommandDraft?>,
) = onSelectionChanged(
    readFlagA(busy) || readPermissionAction(permission) != null ||
        readReturnSession(session) != null || readCommandDraft(draft) != null,
)

internal fun trackingKey(identity: CustodyDraftIdentity, session: MobileReturnSession) =
    MobileReturnTrackingKey(
        identity = identity,
        journeyId = session.context.plan.journeyId,
        sessionId = session.sessionId,
    )

/**
 * Only fine location counts; coarse permission alone yields false.
 */
internal fun hasFinePermission(context: Context) =
    ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.ACCESS_FINE_LOCATION,
    ) == PackageManager.PERMISSION_GRANTED

// Re-reads the stored account and checks it still belongs to the same server, identity and principal.
internal suspend fun currentAccount(
    server: ServerConfig,
    scope: CustodyDraftScope,
    identity: CustodyDraftIdentity,
    account: MobileAccount,
    principalId: String?,
    accounts: MobileCustodyJournal,
): MobileAccount = withContext(Dispatchers.IO) {
    // Fails fast unless the configured server matches the draft's origin, the account belongs to
    // this identity and a principal is known. Trailing slashes are trimmed so a base URL ending in
    // '/' still equals an origin without one.
    require(
        server.baseUrl.trimEnd('/') == scope.serverOrigin &&
            identity == account.identity &&
            principalId != null,
    ) {
        "배송과 업무계정의 연결 정보가 다릅니다. 원래 배송을 다시 선택해 주세요."
    }
    // singleOrNull makes both no match and several matches an error, so no other account is ever
    // picked in place of the original.
    val current = accounts.state().accounts.singleOrNull {
        it.identity == identity && it.requestId == account.requestId
    } ?: error("원래 업무계정을 읽지 못했습니다. 새 계정으로 바꾸지 않고 기록을 보존합니다.")
    // The token and principal must be unchanged since the account was chosen; otherwise the caller
    // must reselect the journey.
    require(
        current.token == account.token &&
            current.profile?.principalId == principalId,
    ) {
        "업무계정이 바뀌었습니다. 현재 계정으로 배송을 다시 선택해 주세요."
    }
    current
}

internal suspend fun readLocal(
    journal: MobileJourneyJournal,
    scope: CustodyDraftScope,
    principalId: String?,
): MobileJourneyEntry? = withContext(Dispatchers.IO) {
    // A null principal throws here instead of querying without one.
    journal.findByScope(scope, requireNotNull(principalId))
}

internal suspend fun publishLocal(
    visibility: JourneyScreenLease,
    journal: MobileJourneyJournal,
    scope: CustodyDraftScope,
    principalId: String?,
    entry: MutableState<MobileJourneyEntry?>,
    changed: MutableState<Boolean>,
): MobileJourneyEntry? {
    val current = readLocal(journal, scope, principalId)
    // The IO read may finish after cancellation; this throws first, so a cancelled caller never
    // publishes a stale entry.
    currentCoroutineContext().ensureActive()
    // The entry is written to screen state only while the lease is visible, but it is returned
    // either way.
    if (visibility.visible) {
        writeEntry(entry, current)
        writeFlagB(changed, true)
    }
    return current
}

/**
 * A missing plan, principal or outbound receive command id throws instead of building a partial
 * context.
 */
internal fun returnContext(
    principalId: String?,
    response: MobileJourneyResponse,
): MobileReturnContext = MobileReturnContext(
    requireNotNull(response.plan),
    requireNotNull(principalId),
    requireNotNull(response.outboundReceiveCommandId),
)
