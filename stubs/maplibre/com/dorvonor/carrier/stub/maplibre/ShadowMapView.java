// Stand-in (stubs/): MapLibre's MapView under Robolectric. The real view starts a native renderer in its
// constructor; this shadow keeps the view a plain FrameLayout that never delivers a map (the map stays in its
// loading state), so the app's map composables run unchanged in the tests. Registered in
// src/test/resources/robolectric.properties. The map-ready callbacks it was given are kept for a test to see.
package com.dorvonor.carrier.stub.maplibre;

import android.content.Context;
import android.os.Bundle;
import java.util.ArrayList;
import java.util.List;
import org.maplibre.android.maps.MapLibreMapOptions;
import org.maplibre.android.maps.MapView;
import org.maplibre.android.maps.OnMapReadyCallback;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(MapView.class)
public class ShadowMapView extends ShadowViewGroup {
    public final List<OnMapReadyCallback> mapCallbacks = new ArrayList<>();
    public MapLibreMapOptions options;
    public String lifecycle = "constructed";

    @Implementation
    protected void __constructor__(Context context, MapLibreMapOptions options) {
        this.options = options;
    }

    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        lifecycle = "created";
    }

    @Implementation
    protected void onStart() {
        lifecycle = "started";
    }

    @Implementation
    protected void onResume() {
        lifecycle = "resumed";
    }

    @Implementation
    protected void onPause() {
        lifecycle = "paused";
    }

    @Implementation
    protected void onStop() {
        lifecycle = "stopped";
    }

    @Implementation
    protected void onDestroy() {
        lifecycle = "destroyed";
    }

    @Implementation
    protected void getMapAsync(OnMapReadyCallback callback) {
        mapCallbacks.add(callback);
    }

    @Implementation
    protected void addOnDidFailLoadingMapListener(MapView.OnDidFailLoadingMapListener listener) {
    }

    @Implementation
    protected void removeOnDidFailLoadingMapListener(MapView.OnDidFailLoadingMapListener listener) {
    }
}
