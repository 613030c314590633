package com.dorvonor.carrier.ui

import android.content.Context
import com.dorvonor.carrier.data.DeliveryRecoveryStore
import com.dorvonor.carrier.data.FileBackedOfflineQueue
import com.dorvonor.carrier.data.MobileCustodyJournal
import com.dorvonor.carrier.data.MobileTrackingTransport
import com.dorvonor.carrier.data.StationVerificationJournal
import com.dorvonor.carrier.data.TrackingResumeCoordinator
import com.dorvonor.carrier.data.TrackingResumeResult
import com.dorvonor.carrier.domain.TrackingRunConfig
import com.dorvonor.carrier.tracking.ReconcileReference
import com.dorvonor.carrier.tracking.RequireReceiptReference
import com.dorvonor.carrier.tracking.UploadReference

// Builds a resume coordinator backed by the encrypted stores and the offline queue,
// and reconciles the completed run against what the server has received.
internal suspend fun reconcileReceivedLocations(
    journal: MobileCustodyJournal,
    context: Context,
    config: TrackingRunConfig,
): TrackingResumeResult {
    // One transport instance backs the reconciliation, the replay upload and the receipt check, so
    // all three act through the same journal-bound transport.
    val transport = MobileTrackingTransport(journal)
    // Both stores and the queue are opened from the context on every call. Queue files live under
    // context.filesDir.
    return TrackingResumeCoordinator(
        store = DeliveryRecoveryStore.encrypted(context),
        journal = StationVerificationJournal.encrypted(context),
        queue = FileBackedOfflineQueue(context.filesDir),
        reconcile = ReconcileReference(transport)::invoke,
        upload = UploadReference(transport)::invoke,
        validateDelivered = RequireReceiptReference(transport)::invoke,
    ).reconcileCompleted(config)
}
