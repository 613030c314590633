package com.dorvonor.carrier.pilot

import android.content.Context
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

//
// The mutex is held for the whole flush, so only one upload runs at a time.
// `use` closes the store on every early return or exception path.
//
internal object PilotSync {
    val mutex = Mutex()

    /**
     * Runs the location sync work that PilotService leaves queued (unsent presence events or run
     * fixes, or a run waiting to finish) now, instead of waiting for the next fix. Without such
     * work nothing is sent and the result is false.
     */
    suspend fun flushCurrentLocationSyncWorkIfScheduled(context: Context): Boolean {
        val scheduled = PilotStore(context).use { store ->
            store.sharingPending() > 0 || store.pendingCount() > 0 || store.run()?.optString("status") == "FINISHING"
        }
        return scheduled && flush(context)
    }

    suspend fun flush(context: Context): Boolean = mutex.withLock {
        PilotStore(context).use { store ->
            val api = PilotApi(store)
            // Up to four presence rounds run per flush. Events still queued after that wait for
            // the next flush.
            repeat(4) {
                val events = store.sharingQueue()
                if (events.isNotEmpty()) {
                    val response = api.call(
                        "presence",
                        JSONObject().put("events", JSONArray(events))
                    )
                    store.acceptSharing(response, events)
                }
            }
            // Presence is uploaded even without a run. With no run, nothing is ingested or
            // finished, and the result is false.
            val run = store.run() ?: return@use false
            repeat(4) {
                val events = store.queued()
                if (events.isNotEmpty()) {
                    val response = api.call(
                        "ingest",
                        JSONObject()
                        .put("run_id", run.getString("id"))
                        .put("events", JSONArray(events))
                    )
                    store.accept(response, events)
                }
            }
            // The run is read again after the ingest rounds, so the finish check sees the stored
            // state as it is after those uploads.
            val current = store.run() ?: return@use false
            if (current.getString("status") == "FINISHING" &&
                store.get("collecting") != "true" &&
                store.pendingCount() == 0
            ) {
                // The command id is stored before the call, so a retried flush sends the same id
                // rather than a new one.
                val commandId = store.get("finish_command")
                    ?: ("finish-${UUID.randomUUID()}").also {
                        store.put("finish_command", it)
                    }
                val response = api.call(
                    "finish",
                    JSONObject()
                        .put("run_id", current.getString("id"))
                        .put("command_id", commandId)
                        .put("final_sequence", store.lastSequence())
                )
                val accepted = response.getJSONObject("run")
                // If this fails, the exception leaves flush and the snapshot is not saved.
                require(
                    accepted.getString("id") == current.getString("id") &&
                        accepted.getString("status") == "COMPLETE" &&
                        accepted.getLong("final_sequence") == store.lastSequence()
                )
                store.saveSnapshot(response)
            }
            // This is also true when the run was already COMPLETE before this flush.
            store.run()?.getString("status") == "COMPLETE"
        }
    }
}
