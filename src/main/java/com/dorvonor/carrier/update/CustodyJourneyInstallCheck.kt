package com.dorvonor.carrier.update

import com.dorvonor.carrier.data.CustodyDraftScope
import com.dorvonor.carrier.data.MobileJourneyJournalState
import com.dorvonor.carrier.data.MobileJourneyMode
import com.dorvonor.carrier.data.MobileJourneyPhase

/**
 * True when any saved journey entry is pending, or is unfinished while a return
 * session is open or a return is still expected.
 */
object CustodyJourneyInstallCheck {
    fun hasUnsettled(
        saved: MobileJourneyJournalState,
        outboundScopes: Set<CustodyDraftScope>,
    ): Boolean = saved.entries.any { entry ->
        if (entry.pending) return@any true
        // A pending entry counts as unsettled even when it also has a finish receipt.
        if (entry.finishReceipt != null) return@any false
        // Without a receipt, an open return session, a return phase, or a round trip whose scope
        // is outbound keeps the entry unsettled.
        entry.returnSession != null || (
            entry.journeyResponse?.phase in setOf(
                MobileJourneyPhase.RETURN_REQUIRED,
                MobileJourneyPhase.RETURNING,
                MobileJourneyPhase.RETURN_ARRIVED,
            ) || (
                entry.plan?.mode == MobileJourneyMode.ROUND_TRIP &&
                    entry.scope in outboundScopes
                )
            )
    }
}
