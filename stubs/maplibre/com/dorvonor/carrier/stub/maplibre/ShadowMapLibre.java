// Stand-in (stubs/): MapLibre's native renderer can't load under Robolectric (the AAR ships libmaplibre.so for
// Android ABIs only). This shadow, registered for the tests in src/test/resources/robolectric.properties, lets
// MapLibre.getInstance return without its native connectivity listener; the app's map code runs unchanged.
package com.dorvonor.carrier.stub.maplibre;

import android.content.Context;
import org.maplibre.android.MapLibre;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MapLibre.class)
public class ShadowMapLibre {
    /** No native instance is made; callers that only initialize MapLibre get null back. */
    @Implementation
    protected static synchronized MapLibre getInstance(Context context) {
        return null;
    }

    @Implementation
    protected static boolean hasInstance() {
        return true;
    }
}
