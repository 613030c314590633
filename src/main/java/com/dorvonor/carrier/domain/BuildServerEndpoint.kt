package com.dorvonor.carrier.domain

/**
 * Single choke-point for server URLs embedded at compile time.
 *
 * QA endpoint policies are consulted first; otherwise the shared build policy decides. The map
 * style URL is derived from the validated server origin.
 */
object BuildServerEndpoint {
    fun validate(rawUrl: String): ServerEndpointValidator.Validation =
        returnQa(rawUrl) ?: ServerEndpointBuildPolicy.validate(
            rawUrl = rawUrl,
            isDebuggable = false,
            buildType = "fieldPilot"
        )

    fun mapStyleUrl(rawUrl: String): String? {
        // A QA validation also decides the map style origin, replacing validateMapStyle.
        val validation = returnQa(rawUrl) ?: ServerEndpointBuildPolicy.validateMapStyle(
            rawUrl = rawUrl,
            isDebuggable = false,
            buildType = "fieldPilot"
        )
        return validation.normalizedUrl?.let { "$it/api/v1/maps/style" }
    }

    /**
     * Each QA policy yields null for ids outside its family, and the next one is tried. The shared
     * build policy decides only when all yield null.
     */
    private fun returnQa(rawUrl: String): ServerEndpointValidator.Validation? =
        ReturnMainQaEndpoint.validate(
            rawUrl = rawUrl,
            debug = false,
            buildType = "fieldPilot",
            applicationId = "com.dorvonor.carrier.fieldpilot",
            organizationId = "org-custody-presentation-20260922"
        ) ?: AmmunitionQaEndpoint.validate(
            rawUrl = rawUrl,
            debug = false,
            buildType = "fieldPilot",
            applicationId = "com.dorvonor.carrier.fieldpilot",
            organizationId = "org-custody-presentation-20260922"
        ) ?: RoadPlanQaEndpoint.validate(
            rawUrl = rawUrl,
            debug = false,
            buildType = "fieldPilot",
            applicationId = "com.dorvonor.carrier.fieldpilot",
            organizationId = "org-custody-presentation-20260922"
        )
}
