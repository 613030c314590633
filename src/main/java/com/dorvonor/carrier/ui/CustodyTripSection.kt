package com.dorvonor.carrier.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dorvonor.carrier.data.CustodyDraftIdentity
import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileCustodyJournal
import com.dorvonor.carrier.data.MobileShipment
import com.dorvonor.carrier.data.MobileTrackingTransport
import com.dorvonor.carrier.data.OutboundRoutePolicy
import com.dorvonor.carrier.data.RouteApiOutcome
import com.dorvonor.carrier.data.TrackingApiClient
import com.dorvonor.carrier.domain.RouteCoordinate
import com.dorvonor.carrier.domain.ServerConfig
import com.dorvonor.carrier.domain.TrackingRunConfig
import com.dorvonor.carrier.tracking.TrackingRuntime
import com.dorvonor.carrier.tracking.TrackingRuntimeState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * The delivery home's trip part: while a delivery runs, its road route to the destination on a map
 * (fetched again after every upload, published through TrackingRuntime); below, for the custody
 * shipment last stored on this phone with its approved work account, the saved road plan and the
 * journey screen (one-way or round trip, and the empty return to origin A).
 */
@Composable
internal fun CustodyTripSection(server: ServerConfig, deviceId: String, runtime: TrackingRuntimeState) {
    val context = LocalContext.current
    val session = runtime.activeSession
    val destination = runtime.activeDestination
    val cargo = runtime.activeCargo
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (session != null && destination != null && cargo != null) {
            LaunchedEffect(session, runtime.lastUploadResult) {
                val run = TrackingRunConfig(session, destination, cargo, server, deviceId)
                TrackingRuntime.routeLoading()
                // A custody run's route is the actor-bound one of its shipment.
                val route = withContext(Dispatchers.IO) {
                    OutboundRoutePolicy.request(runtime.serializedCustody, server.baseUrl.trimEnd('/'), { TrackingApiClient().fetchRoute(run) }) {
                        MobileTrackingTransport(MobileCustodyJournal.encrypted(context.applicationContext)).route(run)
                    }
                }
                when (val outcome = route) {
                    is RouteApiOutcome.Success -> TrackingRuntime.routeUpdated(outcome.response.route)
                    is RouteApiOutcome.Failure -> TrackingRuntime.routeFailed(outcome.code, outcome.message)
                }
            }
            ActiveTripRouteCard(
                runtime.lastRawLocation,
                destination,
                runtime.routing,
                server.baseUrl,
                "도착지까지의 경로",
                null,
                runtime.lastRawLocation?.let { RouteCoordinate(it.longitude, it.latitude) },
            )
        }
        // Read again every few seconds: the custody panel above stores the chosen, loaded or received shipment.
        val custody by produceState<Pair<MobileShipment, MobileAccount>?>(null, server) {
            while (true) {
                value = withContext(Dispatchers.IO) {
                    // Nothing to read on a phone that never stored a custody record.
                    if (!File(context.applicationContext.noBackupFilesDir, "mobile-custody-v2").isDirectory) return@withContext null
                    runCatching { storedShipment(MobileCustodyJournal.encrypted(context.applicationContext), server) }.getOrNull()
                }
                delay(5_000)
            }
        }
        custody?.let { (shipment, account) ->
            MobileRoadPlanPanel(server, shipment, account, externalBusy = false)
            MobileJourneyPanel(server, shipment, account)
        }
    }
}

/** The newest stored shipment of this server whose work account is approved, with that account. */
private fun storedShipment(journal: MobileCustodyJournal, server: ServerConfig): Pair<MobileShipment, MobileAccount>? {
    val state = journal.state()
    return state.shipments.asReversed().firstNotNullOfOrNull { shipment ->
        val scope = shipment.scope
        val identity = CustodyDraftIdentity(scope.serverOrigin, scope.authorityId, scope.organizationId, scope.deviceId)
        state.accounts.lastOrNull { it.identity == identity && it.profile?.approved == true }
            ?.takeIf { server.baseUrl.trimEnd('/') == scope.serverOrigin }
            ?.let { shipment to it }
    }
}
