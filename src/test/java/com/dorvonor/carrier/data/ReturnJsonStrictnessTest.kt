/*
 * Feeds malformed input to MobileReturnJson.objectValue and to MobileCustodyJson's text and number
 * readers, and expects each call to throw.
 */
package com.dorvonor.carrier.data

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What the return parser and the custody field readers refuse before any value is used. */
@RunWith(RobolectricTestRunner::class)
class ReturnJsonStrictnessTest {
    /**
     * Passes when the block throws any RuntimeException; if the block returns normally, it fails
     * the test and names the case.
     */
    private fun refused(what: String, block: () -> Unit) {
        try {
            block()
        } catch (_: RuntimeException) {
            return
        }
        fail("accepted: $what")
    }

    @Test
    fun strictReturnJsonAndFieldRules() {
        // One well-formed object is accepted: a single key whose array holds an exponent number, a
        // unicode escape, a boolean and null, so length() is 1.
        assertEquals(1, MobileReturnJson.objectValue("""{"a":[1,-0.5e+3,"\u00e9",true,null]}""").length())

        mapOf(
            "duplicate key" to """{"a":1,"a":2}""",
            "top-level array" to """[1]""",
            "trailing text" to """{"a":1} x""",
            "trailing comma" to """{"a":1,}""",
            "leading zero" to """{"a":01}""",
            "bare word" to """{"a":True}""",
            "single quotes" to """{'a':1}""",
            "bad escape" to """{"a":"\x"}""",
            "raw control character" to "{\"a\":\"\t\"}",
            "33 nested containers" to "{\"a\":" + "[".repeat(32) + "]".repeat(32) + "}",
            "over 64 KiB" to """{"a":"${"x".repeat(65_536)}"}""",
        ).forEach { (what, raw) -> refused(what) { MobileReturnJson.objectValue(raw) } }

        // The text reader refuses leading spaces, empty strings and non-string values rather than
        // trimming or converting them.
        refused("padded text") { MobileCustodyJson.text(JSONObject().put("v", " id"), "v") }
        refused("empty text") { MobileCustodyJson.text(JSONObject().put("v", ""), "v") }
        refused("number as text") { MobileCustodyJson.text(JSONObject().put("v", 7), "v") }
        refused("fraction") { MobileCustodyJson.number(JSONObject().put("v", 1.5), "v") }
        refused("numeric string") { MobileCustodyJson.number(JSONObject().put("v", "2"), "v") }
        // 9,007,199,254,740,992 is 2^53, one above the 2^53-1 limit that the case names.
        refused("above 2^53-1") { MobileCustodyJson.number(JSONObject().put("v", 9_007_199_254_740_992L), "v") }
    }
}
