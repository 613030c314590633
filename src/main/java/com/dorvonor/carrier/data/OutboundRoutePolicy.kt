/*
 * Picks the actor-bound request only when custody is serialized and the server origin is outside
 * the legacy set; otherwise it runs the legacy request.
 */
package com.dorvonor.carrier.data

internal object OutboundRoutePolicy {
    private val legacyOrigins = setOf(
        "https://legacy-one.example",
        "https://legacy-two.example",
    )

    fun <T> request(
        serializedCustody: Boolean,
        serverOrigin: String,
        legacy: () -> T,
        actorBound: () -> T,
    ): T = if (serializedCustody && serverOrigin !in legacyOrigins) actorBound() else legacy()
}
