/*
 * Hosts a MapLibre MapView inside Compose to show one trip's road route, position and destination,
 * for both a running trip's card and a saved road plan. ActiveTripMap builds the view from a
 * remembered viewport and wires its lifecycle, layout and load listeners in a DisposableEffect.
 * Once the style is loaded it publishes the map, which starts an effect that calls drawTripMap to
 * fill the GeoJSON sources and fit to frame the camera. Sources and layers are added once per
 * style and only their GeoJSON is replaced on later draws. Load state moves from LOADING to READY
 * or ERROR, and to SLOW after eight seconds without either.
 */
package com.dorvonor.carrier.ui

import android.view.View
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dorvonor.carrier.domain.DestinationConfig
import com.dorvonor.carrier.domain.RawLocationSample
import com.dorvonor.carrier.domain.RoadRoute
import com.dorvonor.carrier.domain.RouteCoordinate
import com.dorvonor.carrier.domain.RouteRuntimeState
import com.dorvonor.carrier.domain.TrafficLevel
import com.dorvonor.carrier.domain.TrafficRouteSegment
import com.dorvonor.carrier.domain.displayRoute
import java.util.Locale
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapLibreMapOptions
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource

/** One line layer per traffic level; UNKNOWN is drawn for routes without traffic. */
internal val trafficLayerStyles = listOf(
    TrafficLayerStyle(TrafficLevel.FREE, "원활", "#2e9d5b", Color(0xFF2E9D5B), "traffic-free-source", "traffic-free-line"),
    TrafficLayerStyle(TrafficLevel.SLOW, "서행", "#e0a526", Color(0xFFE0A526), "traffic-slow-source", "traffic-slow-line"),
    TrafficLayerStyle(TrafficLevel.CONGESTED, "정체", "#d64545", Color(0xFFD64545), "traffic-congested-source", "traffic-congested-line"),
    TrafficLayerStyle(TrafficLevel.UNKNOWN, "교통정보 없음", "#4f8fd6", Color(0xFF4F8FD6), "traffic-unknown-source", "traffic-unknown-line"),
)

/**
 * These ids are how drawTripMap finds its own sources and layers on a second call, so it replaces
 * their data instead of adding duplicates.
 */
private const val POSITION_SOURCE = "active-trip-position-source"
private const val POSITION_LAYER = "active-trip-position-layer"
private const val DESTINATION_SOURCE = "active-trip-destination-source"
private const val DESTINATION_LAYER = "active-trip-destination-layer"

/**
 * Under 1,000 the metres are truncated, so 999.9 gives "999m"; from 1,000 up it shows one decimal
 * in kilometres, so 1,234 gives "1.2km".
 */
private fun distanceText(meters: Double): String =
    if (meters < 1_000) "${meters.toInt()}m" else String.format(Locale.KOREA, "%.1fkm", meters / 1_000)

/**
 * The route card of a running trip: the road distance and estimated time, the routing state's
 * message and a small map that can be opened larger. [coordinate] is the last position on record,
 * [sample] a live GPS fix, which outranks it on the map.
 */
@Composable
internal fun ActiveTripRouteCard(
    sample: RawLocationSample?,
    destination: DestinationConfig,
    routing: RouteRuntimeState,
    baseUrl: String,
    title: String,
    subtitle: String?,
    coordinate: RouteCoordinate?,
) {
    // Toggling this changes `interactive`, which is a key of the MapView's remember below, so
    // enlarging or shrinking builds a new MapView.
    var expanded by remember { mutableStateOf(false) }
    // Evaluated against the current time on each recomposition; a null route hides the distance
    // line and leaves the map drawing without a route.
    val route = routing.displayRoute(System.currentTimeMillis())
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            subtitle?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            Text("도착지 · ${destination.label}", style = MaterialTheme.typography.bodyMedium)
            route?.let {
                Text(
                    "${distanceText(it.distanceMeters)} · ${activeMapEtaDuration((it.durationSeconds + 59) / 60)}",
                    style = MaterialTheme.typography.titleSmall,
                )
                // The tracking runtime's message of a ready route is this same line; it shows once.
                "${it.providerLabel} · ${it.trafficLabel}".takeIf { line -> line != routing.message }
                    ?.let { line -> Text(line, style = MaterialTheme.typography.bodySmall) }
            }
            // The routing message always shows, even with no route.
            Text(routing.message, style = MaterialTheme.typography.bodySmall)
            // A live fix is turned into a coordinate with longitude first, as the coordinates are
            // built throughout this file.
            val current = sample?.let { RouteCoordinate(it.longitude, it.latitude) }
            ActiveTripMap(
                current = current,
                archived = coordinate,
                destination = destination,
                route = route,
                baseUrl = baseUrl,
                interactive = expanded,
                modifier = Modifier.fillMaxWidth().height(if (expanded) 420.dp else 200.dp),
            )
            // The button's label swaps between the close and enlarge labels with `expanded`.
            TextButton(
                onClick = { expanded = !expanded },
                content = if (expanded) ComposableSingletonsActiveTripMap.closeMapLabel
                else ComposableSingletonsActiveTripMap.enlargeMapLabel,
            )
        }
    }
}

/** The saved road plan of a shipment, drawn from its origin to its destination. */
@Composable
internal fun PlannedRoadMap(route: RoadRoute, destination: DestinationConfig, baseUrl: String) {
    // There is no live position here: the route's origin is passed as the archived position, so
    // the marker sits at the start of the plan, and `planned` forces the PLANNED label whatever
    // positions exist.
    ActiveTripMap(
        current = null,
        archived = route.origin,
        destination = destination,
        route = route,
        baseUrl = baseUrl,
        interactive = true,
        modifier = Modifier.fillMaxWidth().height(320.dp),
        planned = true,
    )
}

/**
 * A MapLibre map of one trip: the road route by traffic level, the position (teal) and the
 * destination (amber). The camera follows ActiveMapCameraPolicy until the user moves it; the
 * viewport is remembered across view recreation.
 */
@Composable
internal fun ActiveTripMap(
    current: RouteCoordinate?,
    archived: RouteCoordinate?,
    destination: DestinationConfig,
    route: RoadRoute?,
    baseUrl: String,
    interactive: Boolean,
    modifier: Modifier = Modifier,
    planned: Boolean = false,
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Remembered without keys, so it outlives the MapView recreated by `interactive` or `reload`
    // and carries the last camera and the camera policy's state into the new view.
    val memory = remember { ActiveMapViewportMemory() }
    // Stays null until the style has loaded; later effects and buttons do nothing while it is
    // null.
    val map = remember { mutableStateOf<MapLibreMap?>(null) }
    var loadState by remember { mutableStateOf(ActiveMapLoadState.LOADING) }
    var reload by remember { mutableIntStateOf(0) }
    // With `planned` the kind is PLANNED; otherwise it depends only on whether a live and an
    // archived position exist.
    val kind = if (planned) ActiveMapPositionKind.PLANNED else activeMapPositionKind(current != null, archived != null)
    // A live fix outranks the archived position for the marker, framing and recentring.
    val position = current ?: archived
    // Keyed on `interactive` and `reload`, so either change discards the old view and builds a new
    // one.
    val mapView = remember(interactive, reload) {
        // MapLibre is initialised for this context before the MapView is constructed.
        MapLibre.getInstance(context)
        // Restores the camera the previous view last recorded; only a first view starts centred on
        // the destination at zoom 12.
        val camera = memory.camera ?: CameraPosition.Builder()
            .target(LatLng(destination.latitude, destination.longitude))
            .zoom(12.0)
            .build()
        ActiveTripMapView(
            context,
            interactive,
            MapLibreMapOptions.createFromAttributes(context).camera(camera).textureMode(true),
        )
    }
    // Runs once per MapView. The lifetime flag lets the asynchronous callbacks below ignore
    // results that arrive after this view was discarded.
    DisposableEffect(mapView) {
        val lifetime = ActiveMapViewLifetime()
        // Resets the state for a new view, so a reload after ERROR shows loading again.
        loadState = ActiveMapLoadState.LOADING
        val observer = mapViewLifecycleObserver(mapView)
        // A size change re-runs fit, because the padding, and so whether framing can happen at
        // all, depends on the view's width and height.
        val layoutListener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            map.value?.let { fit(it, mapView, memory, position, destination, route) }
        }
        // onCreate is called directly because the observer below does not forward ON_CREATE.
        // Adding the observer afterwards lets the lifecycle replay start and resume at once if the
        // screen is already there.
        mapView.onCreate(null)
        lifecycle.addObserver(observer)
        mapView.addOnLayoutChangeListener(layoutListener)
        // A failed style or tile load marks ERROR, which offers the reload button.
        mapView.addOnDidFailLoadingMapListener { if (lifetime.active) loadState = ActiveMapLoadState.ERROR }
        mapView.getMapAsync { delivered ->
            if (!lifetime.active) return@getMapAsync
            // Only a user gesture hands the camera to the user; moves made by fit or by the
            // buttons report other reasons and keep automatic framing.
            delivered.addOnCameraMoveStartedListener { reason ->
                if (reason == MapLibreMap.OnCameraMoveStartedListener.REASON_API_GESTURE) memory.policy.userTookControl()
            }
            // The map is published only after the style has loaded, so drawing never runs against
            // a map without a style.
            delivered.setLogisticsMapStyle(baseUrl) {
                if (!lifetime.active) return@setLogisticsMapStyle
                map.value = delivered
                loadState = ActiveMapLoadState.READY
            }
        }
        ActiveTripMapDisposeEffect(memory, lifetime, lifecycle, observer, mapView, layoutListener, map)
    }
    // Restarts when the state or the view changes; a READY or ERROR that arrives before the delay
    // ends cancels this run, so SLOW only replaces a load still pending after eight seconds.
    LaunchedEffect(loadState, mapView) {
        if (loadState == ActiveMapLoadState.LOADING) {
            delay(8_000L)
            if (loadState == ActiveMapLoadState.LOADING) loadState = ActiveMapLoadState.SLOW
        }
    }
    // Redraws when the map becomes ready or the route or position changes. The destination is not
    // a key, so a destination change alone does not redraw.
    LaunchedEffect(map.value, route, position) {
        val ready = map.value ?: return@LaunchedEffect
        // Draws first and then frames, so the camera moves over a map that already shows the new
        // route and markers.
        ready.getStyle { style ->
            drawTripMap(style, position, destination, route?.coordinates, route?.trafficSegments.orEmpty())
            fit(ready, mapView, memory, position, destination, route)
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // A new MapView (interactive changed, or a reload) needs a new AndroidView: the factory runs once.
        key(mapView) { AndroidView(factory = { mapView }, modifier = modifier) }
        Text(activeMapPositionLabel(kind), style = MaterialTheme.typography.bodySmall)
        // No message line is shown when activeMapLoadMessage gives null for the state.
        activeMapLoadMessage(loadState)?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        if (loadState == ActiveMapLoadState.ERROR) {
            // Bumping the counter changes the MapView's remember key, which builds a fresh view
            // and restarts loading.
            OutlinedButton(onClick = { reload += 1 }, content = ComposableSingletonsActiveTripMap.reloadMapLabel)
        }
        // Zoom, overview and recentre controls appear only on the interactive map, and only once
        // its style is ready.
        if (interactive && loadState == ActiveMapLoadState.READY) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(
                    onClick = { map.value?.animateCamera(CameraUpdateFactory.zoomIn()) },
                    content = ComposableSingletonsActiveTripMap.zoomInLabel,
                )
                TextButton(
                    onClick = { map.value?.animateCamera(CameraUpdateFactory.zoomOut()) },
                    content = ComposableSingletonsActiveTripMap.zoomOutLabel,
                )
                // Frames the position, destination and full route without consulting or updating
                // the camera policy; as a programmatic move it does not count as the user taking
                // control.
                TextButton(
                    onClick = {
                        map.value?.let { overview(it, mapView, position, destination, route?.coordinates) }
                    },
                    content = ComposableSingletonsActiveTripMap.showWholeRouteLabel,
                )
            }
            // Recentres on the same position that is drawn, the live fix if there is one and
            // otherwise the archived one.
            position?.let {
                TextButton(onClick = {
                    map.value?.animateCamera(CameraUpdateFactory.newLatLng(LatLng(it.latitude, it.longitude)))
                }) { Text(activeMapRecenterLabel(kind)) }
            }
        }
    }
}

/**
 * GeoJSON positions are longitude first, then latitude.
 */
private fun point(coordinate: RouteCoordinate) =
    JSONObject().put("type", "Point").put("coordinates", JSONArray(listOf(coordinate.longitude, coordinate.latitude)))

/**
 * Features are passed around as strings, and collection parses them back into objects.
 */
private fun feature(geometry: JSONObject) =
    JSONObject().put("type", "Feature").put("properties", JSONObject()).put("geometry", geometry).toString()

private fun collection(features: List<String>) =
    JSONObject().put("type", "FeatureCollection").put("features", JSONArray(features.map(::JSONObject))).toString()

/**
 * Builds a GeoJSON LineString from the coordinates in order, each as a longitude-first pair.
 */
private fun line(coordinates: List<RouteCoordinate>) = JSONObject()
    .put("type", "LineString")
    .put("coordinates", JSONArray(coordinates.map { JSONArray(listOf(it.longitude, it.latitude)) }))

/**
 * Draws the route by traffic level (a route without [trafficSegments] as UNKNOWN), then the
 * destination and the position markers on top. The pilot's route map draws with it too.
 */
internal fun drawTripMap(
    style: Style,
    position: RouteCoordinate?,
    destination: DestinationConfig,
    route: List<RouteCoordinate>?,
    trafficSegments: List<TrafficRouteSegment>,
) {
    // Every level's source is rewritten on each call, so a level that no longer occurs is cleared.
    // With no route, all are empty. With traffic segments, each level gets its own segments. With
    // a route and no segments, FREE, SLOW and CONGESTED stay empty and UNKNOWN gets the whole
    // route.
    trafficLayerStyles.forEach { layer ->
        val segments = route?.let { coordinates ->
            trafficSegments.takeIf { it.isNotEmpty() }
                ?.filter { it.level == layer.level }
                ?.map { it.coordinates }
                ?: if (layer.level == TrafficLevel.UNKNOWN) listOf(coordinates) else emptyList()
        }.orEmpty()
        // Reuses this level's source if an earlier draw added it to the style.
        val source = style.getSourceAs<GeoJsonSource>(layer.sourceId) ?: GeoJsonSource(layer.sourceId).also(style::addSource)
        // Lines with fewer than two points are dropped before they reach the source.
        source.setGeoJson(collection(segments.filter { it.size >= 2 }.map { feature(line(it)) }))
        // Layers are added once, in list order; with MapLibre's draw order a later layer paints
        // above an earlier one.
        if (style.getLayer(layer.layerId) == null) {
            style.addLayer(
                LineLayer(layer.layerId, layer.sourceId).withProperties(
                    PropertyFactory.lineColor(layer.color),
                    PropertyFactory.lineWidth(5f),
                ),
            )
        }
    }
    // The destination point is built longitude first, like every other coordinate here.
    val target = RouteCoordinate(destination.longitude, destination.latitude)
    val destinationSource = style.getSourceAs<GeoJsonSource>(DESTINATION_SOURCE)
        ?: GeoJsonSource(DESTINATION_SOURCE).also(style::addSource)
    destinationSource.setGeoJson(collection(listOf(feature(point(target)))))
    // The destination circle layer is added after the route lines, so it draws above them.
    if (style.getLayer(DESTINATION_LAYER) == null) {
        style.addLayer(
            CircleLayer(DESTINATION_LAYER, DESTINATION_SOURCE).withProperties(
                PropertyFactory.circleColor("#f2b134"),
                PropertyFactory.circleRadius(8f),
            ),
        )
    }
    val positionSource = style.getSourceAs<GeoJsonSource>(POSITION_SOURCE)
        ?: GeoJsonSource(POSITION_SOURCE).also(style::addSource)
    // Without a position the collection is empty, which clears a marker from an earlier draw.
    positionSource.setGeoJson(collection(listOfNotNull(position?.let { feature(point(it)) })))
    // Added last, the position circle draws above the destination and the route.
    if (style.getLayer(POSITION_LAYER) == null) {
        style.addLayer(
            CircleLayer(POSITION_LAYER, POSITION_SOURCE).withProperties(
                PropertyFactory.circleColor("#1fb5a8"),
                PropertyFactory.circleRadius(7f),
            ),
        )
    }
}

private fun bounds(position: RouteCoordinate?, destination: DestinationConfig, route: List<RouteCoordinate>?): LatLngBounds? {
    // Duplicates are removed so that repeated points cannot form bounds that have no extent.
    val points = buildList {
        position?.let { add(LatLng(it.latitude, it.longitude)) }
        add(LatLng(destination.latitude, destination.longitude))
        route?.forEach { add(LatLng(it.latitude, it.longitude)) }
    }.distinct()
    // Fewer than two distinct points cannot span bounds; with no position and no route only the
    // destination is left, so the result is null and callers leave the camera alone.
    return if (points.size < 2) null else LatLngBounds.Builder().includes(points).build()
}

/** Moves the camera over the position, the destination and the whole route. */
internal fun overview(
    map: MapLibreMap,
    view: View,
    position: RouteCoordinate?,
    destination: DestinationConfig,
    route: List<RouteCoordinate>?,
) {
    // Nothing happens when activeMapPadding gives no padding for the view's current size.
    val padding = activeMapPadding(view.width, view.height) ?: return
    bounds(position, destination, route)?.let { map.animateCamera(CameraUpdateFactory.newLatLngBounds(it, padding)) }
}

/** Applies the camera policy's next automatic framing, if any, and remembers the camera. */
private fun fit(
    map: MapLibreMap,
    view: View,
    memory: ActiveMapViewportMemory,
    position: RouteCoordinate?,
    destination: DestinationConfig,
    route: RoadRoute?,
) {
    // The camera policy decides whether any automatic framing is due, given whether a position and
    // a route exist.
    val focus = memory.policy.next(position != null, route != null)
    val padding = activeMapPadding(view.width, view.height)
    if (focus != null && padding != null) {
        // ROAD framing covers the destination and the route but leaves out the position; any other
        // focus covers the position and the destination.
        val target = if (focus == ActiveMapAutoFocus.ROAD) bounds(null, destination, route?.coordinates) else bounds(position, destination, null)
        target?.let {
            // moveCamera jumps with no animation, and the policy records the fit only after a move
            // has happened, so failed framing is tried again on the next call.
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(it, padding))
            memory.policy.fitted(focus)
        }
    }
    // Recorded on every call, even when nothing moved, so a recreated view reopens at the camera
    // last seen here.
    memory.camera = map.cameraPosition
}

/** Forwards the screen's start, resume, pause and stop to a MapView (shared with the pilot's map). */
internal fun mapViewLifecycleObserver(mapView: MapView) = LifecycleEventObserver { _, event ->
    when (event) {
        Lifecycle.Event.ON_START -> mapView.onStart()
        Lifecycle.Event.ON_RESUME -> mapView.onResume()
        Lifecycle.Event.ON_PAUSE -> mapView.onPause()
        Lifecycle.Event.ON_STOP -> mapView.onStop()
        else -> Unit
    }
}
