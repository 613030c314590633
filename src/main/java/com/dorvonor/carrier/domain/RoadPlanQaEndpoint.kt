/*
 * Applies the same gate for the road-plan test package: only ORIGIN with a demo-road-plan
 * organization id passes, and any other application id gets null.
 */
package com.dorvonor.carrier.domain

internal object RoadPlanQaEndpoint {
    const val ORIGIN = "http://10.0.2.2:8833"
    const val PACKAGE = "com.dorvonor.carrier.mobileqa.roadplanqa"

    fun validate(rawUrl: String, debug: Boolean, buildType: String, applicationId: String, organizationId: String): ServerEndpointValidator.Validation? {
        if (applicationId != PACKAGE) return null
        val organizationPlaceholder = "org-proposal-demo-road-plan-[A-Za-z0-9][A-Za-z0-9_-]*".toRegex()
        // A failure yields a null URL with a fixed message, so ORIGIN plus a trailing slash fails
        // the exact string compare, as does any id over 120 characters.
        return if (debug && buildType == "mobileQa" && rawUrl == ORIGIN && organizationId.length <= 120 && organizationPlaceholder.matches(organizationId)) {
            ServerEndpointValidator.Validation(ORIGIN, null)
        } else {
            ServerEndpointValidator.Validation(null, "이 격리 시험 앱은 지정된 경로 계획 시험 서버에만 연결할 수 있습니다.")
        }
    }
}
