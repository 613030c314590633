/*
 * Confirms that the server echoed exactly the events a reconciliation draft sent, then returns the
 * ids the server accepted.
 */
package com.dorvonor.carrier.data

/** 원시 event 장부 중 서버가 실제 수락한 event id만 돌려준다. */
internal object MobileReturnAcknowledgements {
    fun accepted(
        original: MobileReturnBatchDraft,
        response: MobileReturnReconciliation,
    ): Set<String> {
        require(original.reconciliation && response.state.session == original.session)
        val expected = original.events.map { event ->
            MobileReturnExpiredEvent(
                eventId = event.eventId,
                sequence = event.sequence,
                payloadFingerprint = LocationFingerprint.of(event.raw),
            )
        } + original.expiredReceipts
        val reported = response.events.map { it.event }
        // Checks the count, that ids are unique and that each reported event equals exactly one
        // expected entry in id, sequence and fingerprint; three reported events with one repeated
        // id fail.
        require(
            reported.size == expected.size &&
                reported.map { it.eventId }.distinct().size == expected.size &&
                reported.all { event ->
                    expected.singleOrNull { it.eventId == event.eventId } == event
                },
        )
        // An accepted entry whose fingerprint is null is left out of the result.
        return response.events
            .filter { it.status == "ACCEPTED" && it.event.payloadFingerprint != null }
            .map { it.event.eventId }
            .toSet()
    }
}
