/*
 * Recovers an interrupted journal write on the IO dispatcher, then posts a notice to the user.
 */
package com.dorvonor.carrier.ui

import androidx.compose.runtime.MutableState
import com.dorvonor.carrier.data.MobileCustodyJournal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun recoverInterruptedJournal(
    journal: MobileCustodyJournal,
    notice: MutableState<String?>
) {
    withContext(Dispatchers.IO) { journal.recoverInterruptedWrite() }
    // This is reached only if recovery does not throw; the notice says no request was sent
    // automatically.
    notice.value = "중단된 저장 원문을 복구했습니다. 요청은 자동 전송하지 않았습니다."
}
