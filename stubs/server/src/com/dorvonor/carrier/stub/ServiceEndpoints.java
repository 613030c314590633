// Stand-in (stubs/): the tracking-server stand-in's service description (GET /api/v1/service-compatibility, the
// exact document ServiceCompatibilityPolicy accepts, from the stand-in's own organization id and capabilities)
// and its map style (GET /api/v1/maps/style, a MapLibre style document).
package com.dorvonor.carrier.stub;

import java.util.List;

final class ServiceEndpoints {
    static final String SERVICE = "gps-logistics-realtime-api";
    static final String API_CONTRACT = "custody-2026-09-27";

    private ServiceEndpoints() {}

    static Object compatibility(StubState state, StubCall call) {
        return Json.object(
            "schemaVersion", 1L,
            "service", SERVICE,
            "organizationId", state.ownOrganizationId,
            "apiContract", API_CONTRACT,
            "capabilities", state.capabilities,
            "observedAtEpochMs", state.now());
    }

    /** A plain MapLibre style: the stand-in serves no map tiles, so the map shows its background only. */
    static Object mapStyle(StubState state, StubCall call) {
        return Json.object(
            "version", 8L,
            "name", "Carrier tracking stand-in",
            "metadata", Json.object("carrier:organization", state.ownOrganizationId),
            "sources", Json.object(),
            "layers", List.of(Json.object(
                "id", "background",
                "type", "background",
                "paint", Json.object("background-color", "#0b1614"))));
    }
}
