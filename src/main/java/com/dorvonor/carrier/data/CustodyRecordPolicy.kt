/*
 * Checks and converts storage file names to record keys, builds per-key associated data for
 * AES-GCM, and reads streams up to a byte cap. The name parsers strip the suffixes ".enc",
 * ".enc.new", ".enc.HOLD.pending" and the hold-archive forms back to keys. activeForStaged pairs
 * each staged key with its active key. The size limits here are shared with CustodyRecordCipher.
 */
package com.dorvonor.carrier.data

import java.io.ByteArrayOutputStream
import java.io.InputStream

internal object CustodyRecordPolicy {
    private const val NAMESPACE = "dorvonor.carrier.mobile-custody-v2"
    private val KEY = Regex("[A-Za-z0-9_.-]{1,120}")

    fun requireKey(key: String) {
        // The pattern allows dots, so "." and ".." have to be excluded separately.
        require(KEY.matches(key) && key != "." && key != "..") { "Invalid custody record key" }
    }

    fun isLegacy(key: String): Boolean =
        key == "mobile_custody_v1_active" || key == "mobile_custody_v1_staged"

    fun installKey(name: String): String {
        // Any name outside this fixed set throws. For example, "mobile_custody_v2_active.enc"
        // gives "mobile_custody_v2_active", and page names need exactly 64 lowercase hex digits.
        require(Regex("""(?:mobile_custody_v2_(?:active|staged|cache_active|cache_staged|page_[0-9a-f]{64})|mobile_journey_v1_(?:active|staged))\.enc""")
            .matches(name)) { "중단되거나 알 수 없는 보관 파일이 있습니다." }
        return name.removeSuffix(".enc")
    }

    /**
     * Returns null instead of throwing. Group 1 is the key without ".enc", followed by HOLD, a
     * lowercase UUID and one of five states.
     */
    fun installArchiveKey(name: String): String? =
        Regex("""^((?:mobile_custody_v2_(?:active|staged|cache_active|cache_staged|page_[0-9a-f]{64})|mobile_journey_v1_(?:active|staged)))\.enc\.HOLD\.[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\.(?:preserved|restored|reconciled|torn|interrupted-recovery)$""")
            .matchEntire(name)?.groupValues?.get(1)

    fun atomicPendingKey(name: String): String = name.removeSuffix(".enc.new").also {
        // removeSuffix leaves a name without the suffix unchanged, so this check is what rejects
        // such names.
        require(name.endsWith(".enc.new"))
        requireKey(it)
    }

    fun recoveryPendingKey(name: String): String = name.removeSuffix(".enc.HOLD.pending").also {
        require(name.endsWith(".enc.HOLD.pending"))
        requireKey(it)
    }

    /**
     * Unlike installArchiveKey, this accepts any valid key but only the torn state, with a looser
     * 36-character id.
     */
    fun tornArchiveKey(name: String): String? =
        Regex("""^([A-Za-z0-9_.-]{1,120})\.enc\.HOLD\.[0-9a-f-]{36}\.torn$""").matchEntire(name)?.groupValues?.get(1)?.also(::requireKey)

    fun activeForStaged(key: String): String? = when (key) {
        "mobile_custody_v2_staged" -> "mobile_custody_v2_active"
        "mobile_custody_v2_cache_staged" -> "mobile_custody_v2_cache_active"
        "mobile_journey_v1_staged" -> "mobile_journey_v1_active"
        else -> null
    }

    fun associatedData(key: String): ByteArray {
        requireKey(key)
        // The NUL byte separates the namespace from the key, binding each ciphertext to its key
        // name. A record decrypted under another name fails the tag check.
        return "$NAMESPACE\u0000$key".toByteArray(Charsets.UTF_8)
    }

    const val MAX_PLAINTEXT_BYTES = 8 * 1024 * 1024
    /**
     * 8388608 * 3 / 2 = 12582912. This covers Base64's 4/3 growth plus the envelope.
     */
    const val MAX_ENCODED_BYTES = MAX_PLAINTEXT_BYTES * 3 / 2

    fun readBounded(input: InputStream, maximum: Int = MAX_ENCODED_BYTES, allowEmpty: Boolean = false): ByteArray {
        require(maximum in 1..MAX_ENCODED_BYTES)
        val output = ByteArrayOutputStream()
        val chunk = ByteArray(8 * 1024)
        while (output.size() <= maximum) {
            // Reads at most maximum + 1 bytes in total, so an oversized stream is caught without
            // reading it all. With maximum 10, the loop stops at 11 bytes and the check below
            // fails.
            val read = input.read(chunk, 0, minOf(chunk.size, maximum + 1 - output.size()))
            if (read < 0) break
            // A zero-byte read would loop forever. The requested length is always at least 1 here
            // because size never exceeds maximum inside the loop.
            require(read > 0) { "Encrypted custody record read did not progress" }
            output.write(chunk, 0, read)
        }
        // An empty stream passes only when allowEmpty is set.
        require((allowEmpty || output.size() > 0) && output.size() <= maximum) { "Encrypted custody record exceeds its bounded size" }
        return output.toByteArray()
    }
}
