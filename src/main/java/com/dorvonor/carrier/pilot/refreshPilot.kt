/*
 * Refreshes the pilot screen's Compose state from the store. refreshPilot marks the screen busy,
 * flushes any scheduled location sync work on the IO dispatcher, and then calls reload. reload
 * copies the run snapshot, pending state, history, service notice and challenge from the store
 * into the state holders. Failures other than cancellation are shown as a notice, and busy is
 * cleared in every case.
 */
package com.dorvonor.carrier.pilot

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun refreshPilot(
    busy: MutableState<Boolean>,
    context: Context,
    store: PilotStore,
    snapshot: MutableState<JSONObject?>,
    qrSuccess: MutableState<String?>,
    pendingCount: MutableIntState,
    verificationPending: MutableState<Boolean>,
    history: MutableState<List<JSONObject>>,
    serviceNotice: MutableState<String>,
    challenge: MutableState<JSONObject?>,
    notice: MutableState<String?>
) {
    setBusy(busy, true)
    try {
        withContext(Dispatchers.IO) {
            // This runs before reload, so the values read afterward reflect any sync work it
            // flushed.
            PilotSync.flushCurrentLocationSyncWorkIfScheduled(context)
        }
        reload(
            store,
            snapshot,
            qrSuccess,
            pendingCount,
            verificationPending,
            history,
            serviceNotice,
            challenge
        )
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        // An exception without a message produces an empty notice string.
        setNotice(notice, exception.message.orEmpty())
    } finally {
        setBusy(busy, false)
    }
}

fun reload(
    store: PilotStore,
    snapshot: MutableState<JSONObject?>,
    qrSuccess: MutableState<String?>,
    pendingCount: MutableIntState,
    verificationPending: MutableState<Boolean>,
    history: MutableState<List<JSONObject>>,
    serviceNotice: MutableState<String>,
    challenge: MutableState<JSONObject?>
) {
    snapshot.value = store.run()
    qrSuccess.value = store.get(PilotQrSuccess.KEY)
    pendingCount.intValue = store.pendingCount()
    // Only the presence of the pending_verify key matters, not its value.
    verificationPending.value = store.get("pending_verify") != null
    history.value = store.history()
    serviceNotice.value = store.get(PilotService.NOTICE).orEmpty()
    // The challenge is stored as JSON text and parsed here. A missing key leaves the value null.
    challenge.value = store.get("challenge")?.let(::JSONObject)
}

private fun setBusy(
    busy: MutableState<Boolean>,
    value: Boolean
) {
    busy.value = value
}

private fun setNotice(
    notice: MutableState<String?>,
    value: String
) {
    notice.value = value
}
