package com.dorvonor.carrier.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dorvonor.carrier.data.CustodyDraftScope
import com.dorvonor.carrier.data.MobileApiException
import com.dorvonor.carrier.data.MobileJourneyEntry
import com.dorvonor.carrier.data.MobileJourneyJournal
import com.dorvonor.carrier.data.MobileJourneyPlanDraft
import com.dorvonor.carrier.data.MobileJourneyPlanReceipt
import com.dorvonor.carrier.data.MobileReturnSession
import com.dorvonor.carrier.update.CustodyUpdateAdmission
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Runs [action] in the background while holding the update admission token. On failure the
// notice explains what happened and the local journal is published again.
internal fun work(
    lease: JourneyScreenLease,
    coroutineScope: CoroutineScope,
    working: MutableState<Boolean>,
    permissionPending: State<Boolean>,
    permission: MutableState<JourneyPermissionAction?>,
    activeReturn: MutableState<MobileReturnSession?>,
    notice: MutableState<String?>,
    journal: MobileJourneyJournal,
    scope: CustodyDraftScope,
    principal: String?,
    entry: MutableState<MobileJourneyEntry?>,
    loaded: MutableState<Boolean>,
    action: suspend () -> Unit,
) {
    // Taps are ignored without taking a token while the screen is hidden, busy, awaiting or
    // showing a permission step, or running a return.
    if (!lease.visible || working.value || permissionPending.value ||
        permission.value != null || activeReturn.value != null
    ) {
        return
    }
    val token = CustodyUpdateAdmission.tryEnterWork()
    if (token == null) {
        notice.value = "업데이트 설치를 준비 중입니다. 설치를 마치거나 취소한 뒤 업무를 계속해 주세요."
        return
    }
    // Set before launching so a second tap is rejected by the guard above.
    working.value = true
    notice.value = null
    coroutineScope.launch {
        try {
            action()
        } catch (cause: CancellationException) {
            // Cancellation is rethrown so it is not reported as a failure or followed by
            // republishing.
            throw cause
        } catch (cause: Exception) {
            if (lease.visible) {
                notice.value = when {
                    cause is MobileApiException && cause.code == "QR_EXPIRED" ->
                        "QR이 만료됐습니다. 아래에서 원래 인증 요청의 결과를 확인하고 정리한 뒤, 새 QR을 촬영해 주세요."
                    cause is MobileApiException && cause.status in listOf(401, 403) ->
                        "업무 권한을 다시 확인해 주세요. 원래 요청과 기록은 보존했습니다."
                    cause is MobileApiException ->
                        "서버 확인을 마치지 못했습니다. 기록은 그대로 보관되어 있습니다. 화면의 결과 확인 버튼으로 다시 확인해 주세요."
                    else ->
                        "기록이나 진행 상태를 확인하지 못했습니다. 원래 요청은 유지했습니다. 기록을 다시 확인해 주세요."
                }
                try {
                    publishLocal(lease, journal, scope, principal, entry, loaded)
                } catch (saveCause: CancellationException) {
                    throw saveCause
                } catch (_: Exception) {
                    // If republishing fails, the screen is marked unloaded.
                    loaded.value = false
                }
            }
        } finally {
            // Only a visible screen's state is touched; a hidden screen keeps its flag.
            if (lease.visible) working.value = false
        }
    }.invokeOnCompletion {
        // Releases the admission token on every outcome, including cancellation before the action
        // starts, so it is never held past the job.
        token.close()
    }
}

internal suspend fun savePlanReceipt(
    journal: MobileJourneyJournal,
    lease: JourneyScreenLease,
    custodyScope: CustodyDraftScope,
    principal: String?,
    entry: MutableState<MobileJourneyEntry?>,
    loaded: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    original: MobileJourneyPlanDraft,
    receipt: MobileJourneyPlanReceipt,
) {
    val originalReceipt = withContext(Dispatchers.IO) { journal.savePlanReceipt(original, receipt.raw) }
    val current = publishLocal(lease, journal, custodyScope, principal, entry, loaded)
    // The re-read receipt must equal the one just saved; otherwise the failure goes to the caller.
    if (current?.planReceipt != originalReceipt) {
        throw IllegalArgumentException("저장된 계획 영수증을 다시 확인하지 못했습니다.".toString())
    }
    error.value = null
    notice.value = "운행 계획을 저장했습니다. 계획 저장만으로 GPS나 재고는 바뀌지 않습니다."
}
