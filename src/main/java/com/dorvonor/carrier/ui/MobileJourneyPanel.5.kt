package com.dorvonor.carrier.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dorvonor.carrier.data.CustodyDraftIdentity
import com.dorvonor.carrier.data.CustodyDraftScope
import com.dorvonor.carrier.data.MobileJourneyEntry
import com.dorvonor.carrier.data.MobileJourneyJournal
import com.dorvonor.carrier.data.MobileReturnAction
import com.dorvonor.carrier.data.MobileReturnCommandDraft
import com.dorvonor.carrier.data.MobileReturnCommandReceipt
import com.dorvonor.carrier.tracking.ReturnTrackingForegroundService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Shows the notice for a saved return receipt; finishing a return run also stops GPS tracking.
private fun presentReturnReceipt(
    context: Context,
    startNoticeState: MutableState<String?>,
    verifyNoticeState: MutableState<String?>,
    identity: CustodyDraftIdentity,
    receipt: MobileReturnCommandReceipt,
) {
    when (receipt.action) {
        MobileReturnAction.START -> {
            startNoticeState.value =
                "복귀 운행을 저장했습니다. 출발지 A까지 빈손으로 돌아오는 별도 운행입니다."
        }
        MobileReturnAction.VERIFY -> {
            verifyNoticeState.value = buildString {
                append("출발지 A 인증을 확인했습니다.")
                appendLine()
                appendLine()
                append("운동이나 운행을 모두 마쳤다면 ‘복귀 운행 마치기’를 눌러 주세요. B에 인계한 물품은 다시 이동 처리되지 않습니다.")
            }
        }
        MobileReturnAction.FINISH -> {
            // The stop key is built from the identity and the receipt's session, so it must match
            // the key used when this run's tracking was started. Only FINISH stops tracking.
            ReturnTrackingForegroundService.stop(
                context,
                trackingKey(identity, receipt.session),
            )
            // FINISH overwrites the VERIFY notice in the same state.
            verifyNoticeState.value = buildString {
                appendLine("복귀 운행이 완료되었습니다.")
                appendLine("완료 시각 ${journeyTime(receipt.finishedAtEpochMs)}")
                appendLine()
                append("GPS 수집은 종료됩니다. B의 인수 기록과 재고는 그대로 유지됩니다.")
            }
        }
    }
}

internal suspend fun saveReturnReceipt(
    journal: MobileJourneyJournal,
    lease: JourneyScreenLease,
    scope: CustodyDraftScope,
    deviceId: String,
    entryState: MutableState<MobileJourneyEntry?>,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    context: Context,
    startNoticeState: MutableState<String?>,
    verifyNoticeState: MutableState<String?>,
    identity: CustodyDraftIdentity,
    draft: MobileReturnCommandDraft,
    receipt: MobileReturnCommandReceipt,
) {
    // The journal write runs on the IO dispatcher to keep it off the calling thread.
    val saved = withContext(Dispatchers.IO) {
        journal.saveReturnReceipt(draft, receipt.raw)
    }
    val refreshed = publishLocal(
        lease,
        journal,
        scope,
        deviceId,
        entryState,
        busyState,
    )
    // The saved receipt must read back from exactly one matching attempt in the refreshed entry.
    val persisted = refreshed?.returnAttempts
        ?.singleOrNull { it.draft == draft }
        ?.receipt
    // If the refresh returns null, or no single attempt holds this draft, persisted is null. Any
    // mismatch throws before the error is cleared or a notice is shown.
    if (persisted != saved) {
        throw IllegalArgumentException("저장된 복귀 영수증을 다시 확인하지 못했습니다.")
    }
    errorState.value = null
    // This passes the journal's returned receipt, not the incoming one, so the notice reflects
    // what was stored.
    presentReturnReceipt(
        context = context,
        startNoticeState = startNoticeState,
        verifyNoticeState = verifyNoticeState,
        identity = identity,
        receipt = saved,
    )
}
