package com.dorvonor.carrier.domain

/** Endpoint policy for the ammunition QA application ids. */
object AmmunitionQaEndpoint {
    const val ORIGIN: String = "http://10.0.2.2:8942"
    const val HISTORY_ORIGIN: String = "http://10.0.2.2:8946"

    const val PACKAGE: String = "com.dorvonor.carrier.ammunitionqa"
    const val HISTORY_PACKAGE: String = "com.dorvonor.carrier.ammunitionhistoryqa"
    private val allowedOrigins = linkedMapOf(
        PACKAGE to ORIGIN,
        HISTORY_PACKAGE to HISTORY_ORIGIN
    )
    /**
     * matches() requires the whole id to match: the prefix followed by at least one letter or
     * digit.
     */
    private val demoOrganizationPattern = Regex("org-proposal-demo-ammunition-[A-Za-z0-9][A-Za-z0-9_-]*")

    fun origin(applicationId: String): String? = allowedOrigins[applicationId]

    /**
     * Returns null for application ids outside this QA family. Otherwise only the approved origin
     * is accepted, and only for debug `ammunitionQa` builds with a demo organization id.
     */
    fun validate(
        rawUrl: String,
        debug: Boolean,
        buildType: String,
        applicationId: String,
        organizationId: String
    ): ServerEndpointValidator.Validation? {
        // Null lets callers fall through to the next policy for ids outside this family.
        val approvedOrigin = origin(applicationId) ?: return null
        // Comparison is exact string equality, so a trailing slash or extra path is rejected.
        return if (
            debug &&
            buildType == "ammunitionQa" &&
            rawUrl == approvedOrigin &&
            organizationId.matches(demoOrganizationPattern)
        ) {
            ServerEndpointValidator.Validation(normalizedUrl = approvedOrigin, error = null)
        } else ServerEndpointValidator.Validation(
            normalizedUrl = null,
            error = "이 격리 시험 앱은 지정된 실탄 시험 서버에만 연결할 수 있습니다."
        )
    }
}
