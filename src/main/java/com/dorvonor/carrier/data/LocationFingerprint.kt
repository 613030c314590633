/*
 * Builds a canonical text form of one location event JSON line and hashes it. `input` reads
 * seventeen fixed keys in a fixed order and tags each value by its type. It joins the tagged
 * values under a version header, one per line. `of` hashes that text with SHA-256.
 */
package com.dorvonor.carrier.data

import org.json.JSONObject
import java.security.MessageDigest
import java.util.Base64

internal object LocationFingerprint {
    fun input(line: String): String {
        val event = JSONObject(line)
        val intent = listOf(
            "schema_version",
            "event_id",
            "organization_id",
            "trip_id",
            "session_id",
            "sequence",
            "recorded_at_epoch_ms",
            "received_at_epoch_ms",
            "latitude",
            "longitude",
            "accuracy_m",
            "speed_mps",
            "bearing_deg",
            "altitude_m",
            "provider",
            "permission_quality",
            "is_mock"
        )
        // Numbers become 16 hex digits of their IEEE double bits, so 5 and 5.0 produce the same
        // token.
        return (listOf("carrier.location.fingerprint.v1") + intent.map { key ->
            when (val item = event.get(key)) {
                JSONObject.NULL -> "z:"
                is Boolean -> "b:${if (item) 1 else 0}"
                // Negative zero is folded into zero so both encode to the same bits.
                is Number -> "n:${java.lang.Long.toHexString(java.lang.Double.doubleToLongBits(if (item.toDouble() == 0.0) 0.0 else item.toDouble())).padStart(16, '0')}"
                is String -> "s:${Base64.getUrlEncoder().withoutPadding().encodeToString(item.toByteArray(Charsets.UTF_8))}"
                else -> error("Invalid location fingerprint field")
            }
        }).joinToString("\n")
    }

    fun of(line: String): String {
        // Each byte is masked to 0..255 and printed as two digits, giving 64 lowercase hex
        // characters.
        return MessageDigest.getInstance("SHA-256").digest(input(line).toByteArray(Charsets.UTF_8)).joinToString("") {
            "%02x".format(it.toInt() and 0xff)
        }
    }
}
