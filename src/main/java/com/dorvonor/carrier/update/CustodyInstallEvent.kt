/*
 * Carries a session id, attempt id, integer status and optional confirmation Intent.
 */
package com.dorvonor.carrier.update

import android.content.Intent

data class CustodyInstallEvent(
    val sessionId: Int,
    val attemptId: String,
    val status: Int,
    val confirmation: Intent?
)
