package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.DeliveryRecoveryStore
import com.dorvonor.carrier.data.PendingStationVerification
import com.dorvonor.carrier.data.StationVerificationJournal
import com.dorvonor.carrier.data.StationVerificationScope
import com.dorvonor.carrier.domain.ServerConfig

/** What authorizeBlockedVerificationPurge did with a blocked station request. */
internal enum class BlockedVerificationAction { RESTART, PURGE }

internal class BlockedVerificationPurge(val action: BlockedVerificationAction)

/**
 * A stored request without its scope can no longer be sent to the server (a legacy entry, see
 * StationVerificationJournal.hasLegacyUnrecoverable); it can only be put aside.
 */
internal val PendingStationVerification.blockedByAtomicPurge: Boolean
    get() = scope == null

/** The id of the scope the request was made for; blank for a request without its scope. */
internal val PendingStationVerification.requestedNegotiatedId: String
    get() = scope?.fingerprint().orEmpty()

/**
 * Removes the scope's pending station request from the journal, for this connection only. With
 * restartStationVerification the stored delivery also drops its proof, so it asks for a new scan.
 * Returns null when no request is pending for the scope.
 */
internal fun authorizeBlockedVerificationPurge(
    journal: StationVerificationJournal,
    store: DeliveryRecoveryStore,
    config: ServerConfig,
    organizationId: String,
    deviceId: String,
    scope: StationVerificationScope,
    restartStationVerification: Boolean,
): BlockedVerificationPurge? {
    require(scope.matchesConnection(config.baseUrl, organizationId, deviceId))
    val request = journal.pending(scope) ?: return null
    if (restartStationVerification) store.requireFreshProof(scope)
    journal.clear(request)
    return BlockedVerificationPurge(
        if (restartStationVerification) BlockedVerificationAction.RESTART else BlockedVerificationAction.PURGE,
    )
}
