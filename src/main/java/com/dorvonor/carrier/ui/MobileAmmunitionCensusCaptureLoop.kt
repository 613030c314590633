/*
 * Alternates between submitting a capture draft for the current census and fetching the next page
 * on the IO dispatcher, storing each fetched page in the shared page state. The loop ends on
 * coroutine cancellation, when stop becomes true (as StopCensusOnDispose does), or when the status
 * leaves CAPTURING.
 */
package com.dorvonor.carrier.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dorvonor.carrier.data.AmmunitionCensusDraft
import com.dorvonor.carrier.data.AmmunitionCensusPage
import com.dorvonor.carrier.data.AmmunitionFieldSnapshot
import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileAmmunitionCensusJson
import com.dorvonor.carrier.data.MobileAuthority
import com.dorvonor.carrier.data.MobileCustodyApi
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * 상태가 CAPTURING인 동안 현재 단위의 draft를 제출하고 다음 단위 페이지를 다시 조회한다.
 * 조회된 단위 수가 늘지 않으면 오류로 끝낸다.
 */
internal suspend fun captureCensusLoop(
    onCensus: suspend (AmmunitionCensusDraft) -> Unit,
    preparing: MutableState<Boolean>,
    stop: MutableState<Boolean>,
    unitNumber: MutableState<Int?>,
    unitsTrail: MutableState<List<Int>>,
    page: MutableState<AmmunitionCensusPage?>,
    currentModel: State<AmmunitionFieldSnapshot>,
    api: MobileCustodyApi,
    authority: MobileAuthority,
    account: MobileAccount,
) {
  preparing.value = true
  // Cleared first so a stop left from an earlier dispose cannot end this run at once.
  stop.value = false
  unitNumber.value = null
  unitsTrail.value = listOf(0)

  // requireNotNull throws IllegalArgumentException if no page was loaded before the call.
  var current = requireNotNull(page.value).census

  // Conditions are checked only between steps, so a stop set mid-request takes effect after that
  // step finishes.
  while (coroutineContext.isActive && !stop.value && current.status == "CAPTURING") {
    onCensus(MobileAmmunitionCensusJson.capture(currentModel.value, current))
    val next = withContext(Dispatchers.IO) {
      MobileAmmunitionCensusJson.page(
          api.ammunitionCensus(authority, account.token, current.sessionId),
          currentModel.value,
          current.sessionId,
      )
    }
    // 단위 수가 늘지 않은 응답은 진행으로 보지 않는다.
    check(next.census.unitCount > current.unitCount) {
      "\uc6d0\ub798 \ubc94\uc704\uc758 \uc811\uc218 \uacb0\uacfc\ub97c \ub2e4\uc2dc \ud655\uc778\ud574 \uc8fc\uc138\uc694."
    }
    // A failed check throws IllegalStateException before this update, so page keeps the last good
    // result; unitCount 3 then 4 continues, 3 then 3 fails.
    current = next.census
    page.value = next
  }
}
