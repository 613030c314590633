/*
 * Chooses whether plain HTTP may pass before delegating to ServerEndpointValidator. Debuggable
 * builds get HTTP for both endpoint kinds. The mainPerformanceQa build gets it only for one exact
 * emulator origin per kind.
 */
package com.dorvonor.carrier.domain

/**
 * mainPerformanceQa 빌드에서 정확히 일치하는 에뮬레이터 주소에만 평문 HTTP 예외를 연다.
 */
object ServerEndpointBuildPolicy {
    fun validate(rawUrl: String, isDebuggable: Boolean, buildType: String): ServerEndpointValidator.Validation {
        val gate10HEmulatorException = buildType == "mainPerformanceQa" &&
            rawUrl == "http://10.0.2.2:8825"
        return ServerEndpointValidator.validate(
            rawUrl = rawUrl,
            allowHttp = isDebuggable || gate10HEmulatorException,
        )
    }

    fun validateMapStyle(rawUrl: String, isDebuggable: Boolean, buildType: String): ServerEndpointValidator.Validation {
        val gate10HEmulatorMap = buildType == "mainPerformanceQa" &&
            rawUrl == "http://10.0.2.2:8827"
        return if (gate10HEmulatorMap) {
            ServerEndpointValidator.validate(rawUrl = rawUrl, allowHttp = true)
        } else {
            // Falls back to the API rule, so in mainPerformanceQa the 8825 origin is also accepted
            // as a map style address.
            validate(rawUrl, isDebuggable, buildType)
        }
    }

    const val MAIN_PERFORMANCE_QA_ORIGIN = "http://10.0.2.2:8825"
    const val QA_MAP_ORIGIN = "http://10.0.2.2:8827"
}
