/*
 * Pins the server-address rules: trimming and trailing-slash removal, the HTTPS-only refusal in
 * this build, the refusal of anything beyond scheme, host and port, and the messages that go with
 * each case. It also checks the map style URL derived from a valid address, and the cases where
 * plain HTTP is allowed.
 */
package com.dorvonor.carrier.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The server-address rules that the connection settings rely on (fieldPilot build: https only). */
class BuildServerEndpointTest {
    @Test
    fun httpsHostIsAcceptedAndNormalised() {
        // Both the surrounding spaces and the trailing slash are dropped. An accepted address
        // carries no error.
        val validation = BuildServerEndpoint.validate("  https://carrier.example.org/ ")
        assertEquals("https://carrier.example.org", validation.normalizedUrl)
        assertNull(validation.error)
        // mapStyleUrl appends the style path to an already normalised base.
        assertEquals("https://carrier.example.org/api/v1/maps/style", BuildServerEndpoint.mapStyleUrl("https://carrier.example.org"))
    }

    @Test
    fun refusedAddressesCarryTheirMessages() {
        // Every refusal must also leave normalizedUrl null. The helper asserts that before
        // returning the message.
        fun error(raw: String) = BuildServerEndpoint.validate(raw).also { assertNull(it.normalizedUrl) }.error
        assertEquals("배포용 앱은 HTTPS 서버만 사용할 수 있습니다.", error("http://carrier.example.org"))
        // The emulator exception belongs to the mainPerformanceQa build only.
        assertEquals("배포용 앱은 HTTPS 서버만 사용할 수 있습니다.", error(ServerEndpointBuildPolicy.MAIN_PERFORMANCE_QA_ORIGIN))
        // A path, user info or a query each make the address more than a base host, and each gets
        // the same message.
        assertEquals("호스트만 포함한 서버 기본 주소를 입력하세요.", error("https://carrier.example.org/api"))
        assertEquals("호스트만 포함한 서버 기본 주소를 입력하세요.", error("https://user:pw@carrier.example.org"))
        assertEquals("호스트만 포함한 서버 기본 주소를 입력하세요.", error("https://carrier.example.org?x=1"))
        // Input that is only blank is told apart from input that is malformed.
        assertEquals("서버 주소를 입력하세요.", error("   "))
        assertEquals("서버 주소 형식이 올바르지 않습니다.", error("https://bad host"))
        // An address that validation refuses yields no map style URL at all.
        assertNull(BuildServerEndpoint.mapStyleUrl("http://carrier.example.org"))
    }

    @Test
    fun debugBuildsAllowPlainHttpOnlyWhenAsked() {
        // Under the "mainPerformanceQa" policy with the false flag, plain HTTP is accepted, and
        // the port is kept in the normalised URL.
        assertEquals("http://10.0.2.2:8825", ServerEndpointBuildPolicy.validate("http://10.0.2.2:8825", false, "mainPerformanceQa").normalizedUrl)
        // Even with allowHttp, a scheme other than HTTPS or HTTP is refused.
        assertEquals("HTTPS 또는 디버그용 HTTP 주소만 사용할 수 있습니다.", ServerEndpointValidator.validate("ftp://host", allowHttp = true).error)
    }
}
