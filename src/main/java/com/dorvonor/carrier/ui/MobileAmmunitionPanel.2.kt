/*
 * Runs ammunition panel actions one at a time, each holding an update admission until it ends, so
 * work and an update install never overlap. work launches the action in the given scope and shows
 * any failure as an error message, while censusMutation runs it in the caller's coroutine and
 * rethrows. Both clear the field snapshot on a 401 or 403 response and reset busy when done.
 * saveReceipt stores a receipt off the main thread, then reloads the account's recent requests.
 */
package com.dorvonor.carrier.ui

import androidx.compose.runtime.MutableState
import com.dorvonor.carrier.data.AmmunitionDraft
import com.dorvonor.carrier.data.AmmunitionFieldSnapshot
import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileAmmunitionJournal
import com.dorvonor.carrier.data.MobileApiException
import com.dorvonor.carrier.data.StoredAmmunitionRequest
import com.dorvonor.carrier.domain.ServerConfig
import com.dorvonor.carrier.update.CustodyUpdateAdmission
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Runs the block in the background while holding the update admission; failures become the error message.
internal fun work(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    snapshot: MutableState<AmmunitionFieldSnapshot?>,
    block: suspend () -> Unit,
) {
    // A call made while busy is dropped silently; busy is set before launch, so a quick second tap
    // already sees it.
    if (busy.value) return
    val admission = CustodyUpdateAdmission.tryEnterWork()
    if (admission == null) {
        notice.value = "업데이트 설치를 준비 중입니다. 설치를 마치거나 취소한 뒤 업무를 계속해 주세요."
        return
    }
    busy.value = true
    scope.launch {
        error.value = null
        notice.value = null
        try {
            block()
        } catch (failure: CancellationException) {
            // Cancellation is rethrown so that cancelling the scope is not reported to the user as
            // a failure.
            throw failure
        } catch (failure: Exception) {
            if (failure is MobileApiException && failure.status in setOf(401, 403)) snapshot.value = null
            error.value = ammunitionFailureMessage(failure)
        } finally {
            busy.value = false
        }
    }.invokeOnCompletion {
        // The admission is released here, so it is freed however the job ends, whether it
        // succeeds, fails or is cancelled.
        admission.close()
    }
}

internal suspend fun saveReceipt(
    journal: MobileAmmunitionJournal,
    config: ServerConfig,
    account: MobileAccount,
    requests: MutableState<List<StoredAmmunitionRequest>>,
    draft: AmmunitionDraft,
    raw: String,
): StoredAmmunitionRequest {
    val saved = withContext(Dispatchers.IO) { journal.receipt(draft, raw) }
    // The reload runs after the write, so the list it reads includes the receipt just saved.
    requests.value = withContext(Dispatchers.IO) { journal.recentForAccount(config.baseUrl, account) }
    return saved
}

// Like work, but runs in the caller's coroutine and rethrows failures.
private suspend fun censusMutation(
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    snapshot: MutableState<AmmunitionFieldSnapshot?>,
    block: suspend () -> Unit,
) {
    // A busy state throws here, so the caller learns the mutation never ran.
    if (busy.value) kotlin.error("현재 요청 결과를 먼저 확인해 주세요.")
    val admission = CustodyUpdateAdmission.tryEnterWork()
        ?: kotlin.error("업데이트 설치를 준비 중입니다. 설치를 마치거나 취소한 뒤 업무를 계속해 주세요.")
    busy.value = true
    error.value = null
    notice.value = null
    try {
        block()
    } catch (failure: Exception) {
        if (failure is MobileApiException && failure.status in setOf(401, 403)) snapshot.value = null
        throw failure
    } finally {
        busy.value = false
        // The admission is closed inline because there is no launched job here to attach a
        // completion handler to.
        admission.close()
    }
}
