/*
 * Sets a row's accessibility state description to one fixed Korean text when status equals
 * "CLOSED" and to another for any other value, including "closed" in lower case.
 */
package com.dorvonor.carrier.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.stateDescription

import com.dorvonor.carrier.data.AmmunitionIssueRow

internal fun rowStateDescription(row: AmmunitionIssueRow): SemanticsPropertyReceiver.() -> Unit = {
    stateDescription = if (row.status == "CLOSED") {"마감된 불출입니다. 상세 조회만 가능하며 새 사용·반납 대상으로 선택할 수 없습니다."} else {"미처리 불출입니다. 상세를 확인한 뒤 사용·반납 대상으로 선택할 수 있습니다."}
}
