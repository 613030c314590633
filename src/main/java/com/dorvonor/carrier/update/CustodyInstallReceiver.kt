package com.dorvonor.carrier.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the installer's result for a committed session (the PendingIntent that
 * CustodyInstallSessions.prepare hands to the session) and passes it to CustodyInstallSessions.
 */
class CustodyInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        CustodyInstallSessions.accept(context, intent)
    }
}
