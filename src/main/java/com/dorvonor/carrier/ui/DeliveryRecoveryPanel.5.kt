/*
 * Resubmits a stored station-completion request for a recoverable delivery and settles the local
 * recovery store from the server's answer. The local routine passes a chain of guard checks, takes
 * a work admission and sets the busy flag. It then records the delivery on the IO dispatcher,
 * submits the saved request through a CloudTrackingClient and applies the outcome to the store.
 * The connection is checked again after each suspending step, so a result is not applied to a
 * server or organization that changed in the meantime. The message and busy state are shared
 * between the guard checks and the launched coroutine.
 */
package com.dorvonor.carrier.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import com.dorvonor.carrier.data.DeliveryRecoveryStore
import com.dorvonor.carrier.data.RecoverableDelivery
import com.dorvonor.carrier.data.TrackingApiOutcome
import com.dorvonor.carrier.domain.ServerConfig
import com.dorvonor.carrier.update.CustodyUpdateAdmission
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun DeliveryRecoveryContent(
    serverConfig: ServerConfig,
    organizationId: String?,
    deviceId: String?,
    recoveryStore: DeliveryRecoveryStore,
    onOpenSettings: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val currentServer = rememberUpdatedState(serverConfig)
    val storageKey = recoveryStorageKey(serverConfig.serverUrl)
    val connectionIdentity: Pair<String?, String?> = organizationId to deviceId
    val currentIdentity = rememberUpdatedState(connectionIdentity)
    // A fresh guard is built from the current storage key and organization on every composition,
    // and the launched work compares against it later through connectionUnchanged.
    val latestConnection = rememberUpdatedState(DeliveryRecoveryConnectionGuard(storageKey, organizationId))
    val currentConnection = { latestConnection.value }
    var epoch by remember { mutableIntStateOf(0) }
    var message by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    fun complete(
        config: ServerConfig,
        guard: DeliveryRecoveryConnectionGuard,
        delivery: RecoverableDelivery
    ) {
        // The busy flag is set on the main thread before launch and cleared only in finally, so a
        // second call made while a submission is in flight returns here.
        if (!recordsAvailable(guard) || busy) return
        if (!connectionUnchanged(guard, config)) return
        if (!matches(guard, delivery.scope)) return
        // A null credential ends the attempt before any admission is taken, so nothing needs
        // releasing.
        val runConfig = guard.withCurrentCredential(delivery.run, config)
        if (runConfig == null) return
        // When tryEnterWork returns null, the routine only sets a status message and returns,
        // leaving the store and busy flag as they were.
        val ownership = CustodyUpdateAdmission.tryEnterWork()
        if (ownership == null) {
            message = "\uc5c5\ub370\uc774\ud2b8 \uc124\uce58\ub97c \uc900\ube44 \uc911\uc785\ub2c8\ub2e4. \uc124\uce58\ub97c \ub9c8\uce58\uac70\ub098 \ucde8\uc18c\ud55c \ub4a4 \uc5c5\ubb34\ub97c \uacc4\uc18d\ud574 \uc8fc\uc138\uc694."
            return
        }
        // Busy is set only after the admission is held, so the finally block and
        // invokeOnCompletion always pair with a successful entry.
        busy = true
        message = "\uc774\uc804 \ubc30\uc1a1 \uc644\ub8cc\ub97c \uc11c\ubc84\uc5d0 \ud655\uc778\ud558\uace0 \uc788\uc2b5\ub2c8\ub2e4. \ud655\uc778 \uc804\uc5d0\ub294 \uc644\ub8cc\ub85c \ud45c\uc2dc\ud558\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4."
        scope.launch {
            try {
                val record = withContext(Dispatchers.IO) { recoveryStore.recordDelivery(delivery) }
                // A missing completion or a record for a different run throws
                // IllegalArgumentException, which the generic catch turns into the mismatch
                // message without touching the stored request.
                val completion = requireNotNull(record.completion)
                require(record.run == delivery.run)
                // If the connection changed while recording, the coroutine stops with the progress
                // message still shown, and finally still clears busy.
                if (!connectionUnchanged(guard, config)) return@launch
                val result = withContext(Dispatchers.IO) {
                    CloudTrackingClient(runConfig.serverUrl, runConfig.credential, runConfig.organizationId).submitStationCompletion(completion.request)
                }
                // Checked again because the network call can outlast a server or organization
                // switch, and the result must not settle a record under another connection.
                if (!connectionUnchanged(guard, config)) {
                    message = "\uc5f0\uacb0 \ub610\ub294 \uc6b4\uc1a1\uc774 \ubcc0\uacbd\ub418\uc5c8\uc2b5\ub2c8\ub2e4. \uc800\uc7a5\ub41c \uc644\ub8cc \uc694\uccad\uc73c\ub85c \ub2e4\uc2dc \ub300\uc870\ud574 \uc8fc\uc138\uc694."
                    return@launch
                }
                when (result) {
                    is TrackingApiOutcome.Failure -> {
                        // An expired or missing station proof needs a new QR check before the saved request can settle.
                        val reverifyRequired = result.statusCode == 409 && result.code in setOf(
                            "STATION_PROOF_EXPIRED",
                            "STATION_PROOF_REQUIRED"
                        )
                        // For example, 409 with STATION_PROOF_EXPIRED takes this branch, but 409
                        // with another code, or 401 with STATION_PROOF_REQUIRED, falls to the else
                        // branch, which leaves the store alone.
                        if (reverifyRequired) {
                            withContext(Dispatchers.IO) { recoveryStore.retryDeliveryAfterReverification(delivery) }
                            message = "${result.message} \ud604\uc7ac \uac70\uc810 QR\ub85c \ub2e4\uc2dc \uc778\uc99d\ud574\uc57c \ud569\ub2c8\ub2e4. GPS\ub97c \uc790\ub3d9\uc73c\ub85c \uc7ac\uc2dc\uc791\ud558\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4."
                        } else {
                            message = "${result.message} \uc644\ub8cc \uc694\uccad\uc740 \ubcf4\uc874\ud588\uc2b5\ub2c8\ub2e4. \uc5f0\uacb0\u00b7\uc2b9\uc778 \ubcf5\uad6c \ud6c4 \uac19\uc740 \uc694\uccad\uc744 \ub2e4\uc2dc \ud655\uc778\ud558\uc138\uc694."
                        }
                    }

                    is TrackingApiOutcome.Success -> {
                        // Only a success reaches finishDelivery, so the store settles the delivery
                        // with the server's result.
                        withContext(Dispatchers.IO) { recoveryStore.finishDelivery(delivery, result) }
                        message = "\uc774\uc804 \ubc30\uc1a1 \uc644\ub8cc\uac00 \uc11c\ubc84\uc5d0 \ud655\uc778\ub418\uc5c8\uc2b5\ub2c8\ub2e4. \uac19\uc740 \uc644\ub8cc \uc694\uccad\uc744 \ub300\uc870\ud588\uc73c\uba70 \uc704\uce58 \uacf5\uc720\ub294 \uc2dc\uc791\ud558\uc9c0 \uc54a\uc558\uc2b5\ub2c8\ub2e4."
                    }
                }
            } catch (error: CancellationException) {
                // Rethrown so that cancellation is not reported as a mismatch by the generic
                // handler below.
                throw error
            } catch (error: Exception) {
                message = "\uc11c\ubc84 \uc751\ub2f5\uacfc \uc800\uc7a5\ub41c \uc6b4\uc1a1\u00b7\uc644\ub8cc \uc694\uccad\uc744 \uc77c\uce58\uc2dc\ud0a4\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4. \uc644\ub8cc\ub85c \ud45c\uc2dc\ud558\uc9c0 \uc54a\uc558\uc73c\uba70 \uc694\uccad\uc740 \ubcf4\uc874\ud588\uc2b5\ub2c8\ub2e4."
            } finally {
                busy = false
                // Incremented after every attempt, whatever its outcome, so state that reads epoch
                // sees a new value.
                epoch += 1
            }
        }.invokeOnCompletion {
            // Releases the work admission once the job has ended.
            ownership.close()
        }
    }
}
