/*
 * Shows a run's planned route, the phone's position and the next stop on a MapLibre map inside a
 * card, and opens a full-screen dialog with a second, interactive copy of the map on tap.
 * PilotRouteMap turns the route and stop JSON into RouteCoordinate and DestinationConfig values,
 * and both the card and the dialog hand them to PilotMapView. PilotMapView creates one map view
 * per call, ties it to the screen lifecycle, and loads the style. It publishes the map only once
 * the style is set, and drawing, framing and the zoom buttons wait on that value.
 */
package com.dorvonor.carrier.pilot

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dorvonor.carrier.domain.DestinationConfig
import com.dorvonor.carrier.domain.RouteCoordinate
import com.dorvonor.carrier.ui.ActiveMapLoadState
import com.dorvonor.carrier.ui.ActiveTripMapView
import com.dorvonor.carrier.ui.activeMapLoadMessage
import com.dorvonor.carrier.ui.drawTripMap
import com.dorvonor.carrier.ui.mapViewLifecycleObserver
import com.dorvonor.carrier.ui.overview
import com.dorvonor.carrier.ui.setLogisticsMapStyle
import org.json.JSONObject
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapLibreMapOptions

/**
 * Shared button and text contents, passed as the content lambda of buttons in this file.
 */
internal val closeAndKeepRouteLabel: @Composable RowScope.() -> Unit = { Text("닫기 · 운행은 유지") }

internal val zoomInLabel: @Composable RowScope.() -> Unit = { Text("＋") }

internal val zoomOutLabel: @Composable RowScope.() -> Unit = { Text("−") }

internal val allRoutesLabel: @Composable RowScope.() -> Unit = { Text("전체 경로") }

internal val nationwideRangeLabel: @Composable RowScope.() -> Unit = { Text("전국 사격장 15곳") }

internal val rangeListLabel: @Composable RowScope.() -> Unit = { Text("사격장 목록") }

internal val mapHintLabel: @Composable RowScope.() -> Unit = { Text("지도를 눌러 크게 보기 · 이동 / 확대") }

internal val closeLabel: @Composable RowScope.() -> Unit = { Text("닫기") }

internal val nationwideRangeText: @Composable () -> Unit = { Text("전국 사격장 15곳") }

internal val closeDialogLabel: @Composable RowScope.() -> Unit = { Text("닫기") }

internal val showOnMapLabel: @Composable RowScope.() -> Unit = { Text("지도에서 보기") }

/**
 * The run's route map on MapLibre, drawn as the trip map draws (drawTripMap): the planned [route]
 * (its geometry of [longitude, latitude] pairs), the phone's position (teal) and the next [stop]
 * (amber). It opens larger in a dialog with zoom and the whole route; closing that keeps the run.
 */
@Composable
internal fun PilotRouteMap(route: JSONObject?, fix: JSONObject?, stop: JSONObject) {
    var enlarged by rememberSaveable { mutableStateOf(false) }
    // Each geometry entry is read as [longitude, latitude], so [[127.0, 37.5]] becomes
    // RouteCoordinate(127.0, 37.5), in the same order as position below; a route without geometry
    // leaves coordinates null, and a malformed entry throws.
    val coordinates = route?.optJSONArray("geometry")?.let { geometry ->
        (0 until geometry.length()).map { geometry.getJSONArray(it).let { point -> RouteCoordinate(point.getDouble(0), point.getDouble(1)) } }
    }
    // label, latitude and longitude must be present or this throws; radius_m falls back to 75.0
    // when it is absent or not a number.
    val destination = DestinationConfig(stop.getString("label"), stop.getDouble("latitude"), stop.getDouble("longitude"), stop.optDouble("radius_m", 75.0))
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // optDouble without a default gives NaN for a missing distance, and isFinite drops it,
            // so no heading is shown then or when route is null.
            route?.optDouble("distance_m")?.takeIf { it.isFinite() }?.let {
                Text("${destination.label}까지 예정 경로 ${guideDistance(it)}", style = MaterialTheme.typography.titleSmall)
            }
            // The small map passes its touches on, so a tap anywhere on it opens the dialog.
            PilotMapView(coordinates, fix, destination, interactive = false, Modifier.fillMaxWidth().height(220.dp).clickable { enlarged = true })
            TextButton(onClick = { enlarged = true }, modifier = Modifier.fillMaxWidth(), content = mapHintLabel)
        }
    }
    // enlarged survives recreation through rememberSaveable, so an open dialog comes back; the
    // dialog builds its own map view rather than reusing the small one.
    if (enlarged) PilotMapDialog(coordinates, fix, destination) { enlarged = false }
}

/** The map enlarged: moved and zoomed by hand, with the whole route a tap away. */
@Composable
internal fun PilotMapDialog(route: List<RouteCoordinate>?, fix: JSONObject?, stop: DestinationConfig, onClose: () -> Unit) {
    // Turning off the platform default width lets the card span the screen instead of a narrow
    // dialog.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Card(Modifier.fillMaxSize().padding(12.dp)) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stop.label, style = MaterialTheme.typography.titleMedium)
                // weight(1f) gives the map whatever height the title and button leave.
                PilotMapView(route, fix, stop, interactive = true, Modifier.fillMaxWidth().weight(1f))
                Button(onClick = onClose, modifier = Modifier.fillMaxWidth(), content = closeAndKeepRouteLabel)
            }
        }
    }
}

/** One MapView, following the screen's lifecycle until MapViewDisposable destroys it; [modifier] sizes it with its controls. */
@Composable
private fun PilotMapView(route: List<RouteCoordinate>?, fix: JSONObject?, stop: DestinationConfig, interactive: Boolean, modifier: Modifier) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Held as state so the effects and the zoom buttons recompose once the styled map arrives.
    val map = remember { mutableStateOf<MapLibreMap?>(null) }
    var loadState by remember { mutableStateOf(ActiveMapLoadState.LOADING) }
    // Rebuilt on each recomposition from fix; a fix without latitude or longitude throws.
    val position = fix?.let { RouteCoordinate(it.getDouble("longitude"), it.getDouble("latitude")) }
    // Remembered without keys, so the view and its starting camera (the stop at zoom 14) are made
    // once; a later change of stop does not recentre this starting camera. MapLibre is initialised
    // before the view is built.
    val mapView = remember {
        MapLibre.getInstance(context)
        val camera = CameraPosition.Builder().target(LatLng(stop.latitude, stop.longitude)).zoom(14.0).build()
        ActiveTripMapView(context, interactive, MapLibreMapOptions.createFromAttributes(context).camera(camera).textureMode(true))
    }
    // Keyed on the remembered view, so setup runs once; onCreate is called before the lifecycle
    // observer is registered.
    DisposableEffect(mapView) {
        val observer = mapViewLifecycleObserver(mapView)
        mapView.onCreate(null)
        lifecycle.addObserver(observer)
        // A failed load switches the message line below to the error state.
        mapView.addOnDidFailLoadingMapListener { loadState = ActiveMapLoadState.ERROR }
        // The pilot has no tracking server, so its map takes the offline style.
        mapView.getMapAsync { delivered ->
            delivered.setLogisticsMapStyle(null) {
                // The map is published only from the style callback, so nothing draws on or frames
                // a map whose style is not yet set.
                map.value = delivered
                loadState = ActiveMapLoadState.READY
            }
        }
        // Must be the block's last expression, since DisposableEffect takes its
        // DisposableEffectResult as the cleanup.
        MapViewDisposable(lifecycle, observer, mapView)
    }
    // Framed over the whole route once per route; the position only moves its marker.
    LaunchedEffect(map.value, route) { map.value?.let { overview(it, mapView, position, stop, route) } }
    // Unlike the framing effect, this one is keyed on position too, so every new fix redraws the
    // layers without moving the camera.
    LaunchedEffect(map.value, route, position) {
        map.value?.getStyle { style -> drawTripMap(style, position, stop, route, emptyList()) }
    }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The factory hands back the remembered view, so recomposition never creates a second one.
        AndroidView(factory = { mapView }, modifier = Modifier.fillMaxWidth().weight(1f))
        activeMapLoadMessage(loadState)?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        // Only the dialog's map gets zoom and whole-route controls.
        if (interactive) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Until the style is ready this is null, leaving all three buttons disabled; each zoom
            // tap moves one zoom level.
            val ready = map.value
            OutlinedButton(onClick = { ready?.animateCamera(CameraUpdateFactory.zoomIn()) }, enabled = ready != null, content = zoomInLabel)
            OutlinedButton(onClick = { ready?.animateCamera(CameraUpdateFactory.zoomOut()) }, enabled = ready != null, content = zoomOutLabel)
            OutlinedButton(
                onClick = { ready?.let { overview(it, mapView, position, stop, route) } },
                enabled = ready != null,
                content = allRoutesLabel,
            )
        }
    }
}
