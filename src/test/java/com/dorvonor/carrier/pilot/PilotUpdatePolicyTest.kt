/*
 * Checks that PilotUpdatePolicy.validateIdentity throws IllegalArgumentException when a release's
 * signer set, package name or version numbers don't match the installed app, and returns normally
 * when they do.
 */
package com.dorvonor.carrier.pilot

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class PilotUpdatePolicyTest {
    private val release = PilotRelease("0.4.3-outdoor-v20", 33, 1_000, "a".repeat(64), "/gps-outdoor-pilot-v33.apk", emptyList())

    @Test
    fun anUpdateSignedByAnotherKeyIsRefused() {
        val refused = assertThrows(IllegalArgumentException::class.java) {
            // The first signer set differs from the second, so the call throws with the message
            // checked below.
            PilotUpdatePolicy.validateIdentity(release, "com.dorvonor.carrier.fieldpilot", "com.dorvonor.carrier.fieldpilot", 33, 32, setOf("other-signer"), setOf("our-signer"))
        }
        assertEquals("설치된 앱과 서명이 다릅니다. 안전을 위해 설치하지 않습니다.", refused.message)
        // The same signer passes.
        PilotUpdatePolicy.validateIdentity(release, "com.dorvonor.carrier.fieldpilot", "com.dorvonor.carrier.fieldpilot", 33, 32, setOf("our-signer"), setOf("our-signer"))
    }

    @Test
    fun anOlderOrForeignPackageIsRefused() {
        assertThrows(IllegalArgumentException::class.java) {
            // Passing 33 and 33, where the accepted calls pass 33 and 32, is refused.
            PilotUpdatePolicy.validateIdentity(release, "com.dorvonor.carrier.fieldpilot", "com.dorvonor.carrier.fieldpilot", 33, 33, setOf("s"), setOf("s"))
        }
        assertThrows(IllegalArgumentException::class.java) {
            // Only the first package name differs here, and that alone is refused.
            PilotUpdatePolicy.validateIdentity(release, "com.other.app", "com.dorvonor.carrier.fieldpilot", 33, 32, setOf("s"), setOf("s"))
        }
    }
}
