/*
 * Immutable snapshot of update progress, release, download and install flags; callers derive new
 * states through the data class copy.
 */
package com.dorvonor.carrier.update

data class CustodyUpdateState(
    val phase: CustodyUpdatePhase = CustodyUpdatePhase.IDLE,
    val release: CustodyRelease? = null,
    val downloaded: Boolean = false,
    val received: Long = 0L,
    val pendingInstall: Boolean = false,
    val canConfirm: Boolean = false,
    val needsPermission: Boolean = false,
    val lastInstallResult: String? = null,
    val canRecoverInstallResult: Boolean = false,
    val message: String = "공개된 새 버전을 확인해 주세요. 자동으로 다운로드하거나 설치하지 않습니다."
) {
    /**
     * Every phase except IDLE counts as busy.
     */
    val busy: Boolean get() = phase != CustodyUpdatePhase.IDLE
}
