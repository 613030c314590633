/*
 * Decides which server a device should check and whether that server's compatibility metadata
 * suits the app. target picks the role and server address from saved settings, readBody reads a
 * size-capped response body, parse validates the JSON into metadata, and assess compares that
 * metadata with the expected organization and the role's required capabilities. Every check in
 * parse and readBody throws on failure rather than returning a partial result.
 */
package com.dorvonor.carrier.data

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

object ServiceCompatibilityPolicy {
    const val PATH = "/api/v1/service-compatibility"
    /**
     * Caps both the body read by readBody and the text accepted by parse; a body of exactly this
     * size is allowed.
     */
    const val MAX_BYTES = 8_192
    /**
     * assess reports SUPPORTED only when the metadata's apiContract equals this string exactly.
     */
    const val CONTRACT = "custody-2026-09-27"

    /**
     * parse requires the JSON keys to equal this set exactly, so an extra or missing key is
     * rejected.
     */
    private val fields = setOf(
        "schemaVersion",
        "service",
        "organizationId",
        "apiContract",
        "capabilities",
        "observedAtEpochMs",
    )
    /**
     * Required when the role is not STATION; assess returns any of these absent from the metadata.
     */
    val carrierCapabilities: Set<String> = setOf(
        "custody.serialized.v1",
        "custody.journey.v2",
        "custody.empty-return.v1",
        "custody.return-cancel.v1",
        "custody.return-route.v1",
    )
    val stationCapabilities: Set<String> = setOf("station.qr.v1")

    fun target(
        savedRole: String?,
        savedServer: String?,
        savedStationServer: String?,
        defaultServer: String,
    ): ServiceCompatibilityTarget {
        // Any saved role other than null, DELIVERY or STATION throws; null falls back to DELIVERY
        // with roleWasSelected false.
        require(savedRole == null || savedRole in setOf("DELIVERY", "STATION"))
        val role = if (savedRole == "STATION") CompatibilityRole.STATION else CompatibilityRole.DELIVERY
        val configured = if (role == CompatibilityRole.STATION) savedStationServer else savedServer
        // A blank saved address counts as unset, so "  " yields defaultServer with
        // usesBuildDefault true.
        return ServiceCompatibilityTarget(
            role = role,
            roleWasSelected = savedRole != null,
            serverUrl = configured?.takeIf { it.isNotBlank() } ?: defaultServer,
            usesBuildDefault = configured.isNullOrBlank(),
        )
    }

    fun parse(raw: String): ServiceCompatibilityMetadata {
        require(raw.length in 1..MAX_BYTES)
        // A multibyte character can push the UTF-8 size past MAX_BYTES even when the character
        // count fits, so both are checked.
        require(raw.toByteArray(Charsets.UTF_8).size <= MAX_BYTES)
        val root = MobileReturnJson.objectValue(raw, MAX_BYTES)
        require(root.keys().asSequence().toSet() == fields)
        require(root.integer("schemaVersion") == 1L)
        require(root.opt("service") == "gps-logistics-realtime-api")
        val organizationId = root.identifier("organizationId", 128)
        val apiContract = root.identifier("apiContract", 80)
        // On top of the identifier check, the contract must start with a lowercase letter and use
        // only lowercase letters, digits, dots and hyphens.
        require(apiContract.matches(Regex("[a-z][a-z0-9.-]{0,79}")))
        val capabilities = root.opt("capabilities") as? JSONArray ?: error("Invalid metadata")
        require(capabilities.length() in 0..32)
        val values = List(capabilities.length()) {
            val value = capabilities.opt(it) as? String ?: error("Invalid metadata")
            // Each capability must end in a version from ".v1" to ".v9999", as in
            // "custody.journey.v2".
            require(value.length in 1..80 && value.matches(Regex("[a-z][a-z0-9.-]*\\.v[1-9][0-9]{0,3}")))
            value
        }
        // Duplicate capabilities are rejected instead of being merged by toSet.
        require(values.toSet().size == values.size)
        val observed = root.integer("observedAtEpochMs")
        // Values below 2^53 stay exactly representable as a double.
        require(observed in 1 until (1L shl 53))
        return ServiceCompatibilityMetadata(
            organizationId = organizationId,
            apiContract = apiContract,
            capabilities = values.toSet(),
            observedAtEpochMs = observed,
        )
    }

    fun assess(
        metadata: ServiceCompatibilityMetadata,
        organizationId: String,
        role: CompatibilityRole,
    ): ServiceCompatibilityResult {
        require(organizationId.isNotBlank())
        // The organization is checked first, so this result carries no missing capabilities.
        if (metadata.organizationId != organizationId) {
            return ServiceCompatibilityResult(ServiceCompatibilityStatus.DIFFERENT_ORGANIZATION, metadata)
        }
        val required = if (role == CompatibilityRole.STATION) stationCapabilities else carrierCapabilities
        val missing = required - metadata.capabilities
        // A wrong contract with every capability present still yields MISSING_CAPABILITIES, with
        // an empty missing set.
        val supported = metadata.apiContract == CONTRACT && missing.isEmpty()
        return ServiceCompatibilityResult(
            if (supported) {
                ServiceCompatibilityStatus.SUPPORTED
            } else {
                ServiceCompatibilityStatus.MISSING_CAPABILITIES
            },
            metadata,
            missing,
        )
    }

    @Throws(IOException::class)
    fun readBody(input: InputStream, active: () -> Boolean = { true }): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(2_048)
        // At most MAX_BYTES + 1 bytes are read; the extra byte ends the loop and fails the size
        // check below. With 8000 bytes read, maximum is 193.
        while (output.size() <= MAX_BYTES) {
            // Checked before each read, so a caller can stop between chunks.
            if (!active()) throw CancellationException()
            val maximum = minOf(buffer.size, MAX_BYTES + 1 - output.size())
            val read = input.read(buffer, 0, maximum)
            if (read == -1) break
            // maximum is at least 1 here, so a zero-byte read is rejected rather than retried.
            require(read > 0)
            output.write(buffer, 0, read)
        }
        // An empty body throws as well as an oversized one.
        require(output.size() in 1..MAX_BYTES)
        return output.toByteArray()
    }

    /**
     * Only Int or Long values pass; a double such as 1.0 or a numeric string throws.
     */
    private fun JSONObject.integer(name: String): Long {
        return when (val value = opt(name)) {
            is Int -> value.toLong()
            is Long -> value
            else -> error("Invalid metadata")
        }
    }

    private fun JSONObject.identifier(
        name: String,
        maximum: Int,
    ): String {
        val value = opt(name) as? String ?: error("Invalid metadata")
        require(value.length in 1..maximum)
        // Must start with a letter or digit; later characters may also be underscore, dot, colon
        // or hyphen.
        require(value.matches(Regex("[A-Za-z0-9][A-Za-z0-9_.:-]*")))
        return value
    }
}
