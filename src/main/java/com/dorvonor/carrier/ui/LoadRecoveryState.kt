/*
 * Gathers, inside the startup trace's recovery-read phase, what can be offered for recovery on
 * this server, organization and device. Deliveries come from the recovery store and pending
 * station verifications from the station journal. Both lists are filtered against one read of the
 * mobile custody journal, and the journal's legacy-unrecoverable flag is returned alongside them.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.DeliveryRecoveryStore
import com.dorvonor.carrier.data.MobileCustodyJournal
import com.dorvonor.carrier.data.PendingStationVerification
import com.dorvonor.carrier.data.RecoverableDelivery
import com.dorvonor.carrier.data.StationVerificationJournal
import com.dorvonor.carrier.domain.ServerConfig
import com.dorvonor.carrier.performance.AppStartupTrace

/**
 * The Triple holds the filtered deliveries first, the filtered verifications second and the legacy
 * flag third.
 */
internal fun loadRecoveryState(
    mobileJournal: MobileCustodyJournal,
    store: DeliveryRecoveryStore,
    server: ServerConfig,
    organizationId: String,
    deviceId: String,
    stationJournal: StationVerificationJournal
): Triple<List<RecoverableDelivery>, List<PendingStationVerification>, Boolean> =
    AppStartupTrace.measure(AppStartupTrace.Phase.RECOVERY_READ) {
        // Read once and shared by both filters so they check against the same journal state; a
        // delivery with a delivered time is kept even when a shipment matches it.
        val mobile = mobileJournal.state().shipments
        // Runs still held by the mobile custody journal are not offered for recovery until their
        // receive is acknowledged; then the locations they left on the phone are checked here.
        Triple(
            store.records(server.baseUrl, organizationId, deviceId).filterNot { delivery ->
                delivery.deliveredAtEpochMillis == null && mobile.any { MobileCustodyJournal.matches(it.scope, delivery.run) }
            },
            stationJournal
                .recoverable(server.baseUrl, organizationId, deviceId)
                .filterNot { verification ->
                    mobile.any {
                        // Server origin and device are checked against this call's arguments, not
                        // the verification. With a null verification scope the three safe-call
                        // comparisons are against null, so it matches only a shipment whose
                        // corresponding fields are null too.
                        it.scope.serverOrigin == server.baseUrl &&
                            it.scope.organizationId == verification.scope?.organizationId &&
                            it.scope.tripId == verification.scope?.tripId &&
                            it.scope.sessionId == verification.scope?.sessionId &&
                            it.scope.deviceId == deviceId
                    }
                },
            stationJournal.hasLegacyUnrecoverable()
        )
    }
