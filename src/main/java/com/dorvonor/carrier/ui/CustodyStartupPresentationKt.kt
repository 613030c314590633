/*
 * Derives startup screen flags from the connection, record and account status, and decides whether
 * legacy recovery data may be read.
 */
@file:JvmName("CustodyStartupPresentationKt")

package com.dorvonor.carrier.ui

fun custodyStartupPresentation(
    hasUsableConnection: Boolean,
    hasAuthenticatedRecords: Boolean,
    hasApprovedAccount: Boolean,
    directToolsRequested: Boolean,
    unresolvedSettingsRequested: Boolean
): CustodyStartupPresentation {
    // The order of the checks matters: without a usable connection the phase is SETUP_REQUIRED,
    // even if records and an approved account exist.
    val phase = when {
        !hasUsableConnection -> CustodyStartupPhase.SETUP_REQUIRED
        !hasAuthenticatedRecords -> CustodyStartupPhase.RESTORING
        hasApprovedAccount -> CustodyStartupPhase.ASSIGNED
        else -> CustodyStartupPhase.UNASSIGNED
    }
    val showPreparation = phase == CustodyStartupPhase.SETUP_REQUIRED || phase == CustodyStartupPhase.UNASSIGNED
    // && binds tighter than ||, so in SETUP_REQUIRED and UNASSIGNED direct transport is shown
    // whatever directToolsRequested holds.
    val showDirectTransport = showPreparation || phase == CustodyStartupPhase.ASSIGNED && directToolsRequested
    return CustodyStartupPresentation(
        phase = phase,
        showPreparation = showPreparation,
        showConnectionSettings = when (phase) {
            CustodyStartupPhase.SETUP_REQUIRED -> true
            CustodyStartupPhase.RESTORING -> unresolvedSettingsRequested
            else -> showDirectTransport
        },
        showDirectTransport = showDirectTransport
    )
}

/**
 * Returns true if any one condition holds. It is false only on a first open that has a connection,
 * an unsettled restore and no active session.
 */
fun mayReadLegacyRecovery(
    hasUsableConnection: Boolean,
    initialRestoreSettled: Boolean,
    hasActiveSession: Boolean,
    openedPreviously: Boolean
): Boolean =
    openedPreviously || !hasUsableConnection || initialRestoreSettled || hasActiveSession
