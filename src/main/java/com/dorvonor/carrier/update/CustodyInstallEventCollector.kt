/*
 * Filters installer events down to the current session and attempt. A final status makes the model
 * refresh, while a pending-user-action status stores the confirmation intent and marks the install
 * as waiting for approval.
 */
package com.dorvonor.carrier.update

import android.content.Intent
import android.content.pm.PackageInstaller
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class CustodyInstallEventCollector(
    private val model: CustodyUpdateModel,
) : FlowCollector<CustodyInstallEvent?> {
    override suspend fun emit(value: CustodyInstallEvent?) {
            if (!model.supported || value == null) return
            // Events from another session or an earlier attempt are ignored.
            if (value.sessionId != model.sessionId || value.attemptId != model.attempt?.id) return
            if (value.status != PackageInstaller.STATUS_PENDING_USER_ACTION) {
                model.refreshAfterInstaller()
                return
            }
            // A null confirmation leaves canConfirm false and shows a retry message instead.
            model.confirmation = value.confirmation?.let(::Intent)
            model.mutableState.update {
                it.copy(
                    pendingInstall = true,
                    canConfirm = model.confirmation != null,
                    message = if (model.confirmation != null) {
                        "설치 준비가 끝났습니다. Android 확인 화면에서 업데이트를 승인해 주세요."
                    } else {
                        "설치 확인 화면을 받지 못했습니다. 설치 준비를 취소한 뒤 다시 시도해 주세요."
                    },
                )
            }
    }
}
