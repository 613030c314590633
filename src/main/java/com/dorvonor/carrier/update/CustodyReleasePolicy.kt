/*
 * Checks a release manifest published for one supported package and ranks it against the installed
 * app version. parse first checks the caller's package and the size cap. A private strict reader
 * then turns the text into a flat JSONObject. Identity fields, approval flags, allowed keys, value
 * formats and the download path are checked next, and the result is a CustodyRelease. Every rule
 * goes through checkPolicy or fail, which throw CustodyReleasePolicyException; inside parse, any
 * other exception is turned into the generic INVALID message. compare orders releases by
 * versionCode and needs the version texts to match when the codes are equal.
 */
package com.dorvonor.carrier.update

import java.util.Collections
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

internal object CustodyReleasePolicy {
    const val CONTROL_ORIGIN = "https://release-console.example"
    const val DOWNLOAD_ORIGIN = "https://app-builds.example"
    const val MANIFEST = "$DOWNLOAD_ORIGIN/custody-preview/release.json"
    const val CHANNEL = "custody-preview"
    const val ORGANIZATION_ID = "org-custody-presentation-20260922"
    const val SUPPORTED_PACKAGE = "com.dorvonor.carrier.custodypreview"
    /**
     * The cap is 32768 and is checked against both the character count and the UTF-8 byte count.
     */
    const val MAX_MANIFEST_BYTES = 32 * 1024
    /**
     * The cap is 134217728; it applies to the declared "bytes" value, not to a download.
     */
    const val MAX_APK_BYTES = 128L * 1024L * 1024L

    const val NOT_APPROVED = "아직 배포가 승인되지 않은 버전 정보입니다."
    const val PENDING_VERIFICATION = "공개된 업데이트 정보의 검증이 아직 완료되지 않았습니다."
    private const val INVALID = "업데이트 정보의 형식이나 대상 앱을 확인하지 못했습니다."
    /**
     * The first character must be alphanumeric and at most 79 more may follow, so versions are 1
     * to 80 characters long; "1.2.0-rc1" matches, ".1" does not.
     */
    private val versionPattern = Regex("[A-Za-z0-9][A-Za-z0-9._+\\-]{0,79}")
    /**
     * If any of these keys is missing, parse reports PENDING_VERIFICATION rather than INVALID.
     */
    private val identityFields = setOf(
        "schemaVersion",
        "channel",
        "package",
        "control",
        "organizationId",
    )
    /**
     * Any key outside this set causes the whole manifest to be rejected.
     */
    private val allowedFields = identityFields + setOf(
        "version",
        "versionCode",
        "bytes",
        "sha256",
        "download",
        "changes",
        "localOnly",
        "upgradeAcceptance",
        "physicalGpsAcceptance",
        "classification",
    )

    internal fun requireSupportedPackage(packageName: String) {
        checkPolicy(
            packageName == SUPPORTED_PACKAGE,
            "이 앱에서는 대회물품 검증판 업데이트를 확인할 수 없습니다.",
        )
    }

    fun parse(raw: String, packageName: String): CustodyRelease {
        requireSupportedPackage(packageName)
        return try {
            // The character count is checked first, so an oversized string fails before it is
            // encoded. Multi-byte characters can still push the UTF-8 size over the cap when the
            // length is under it.
            checkPolicy(raw.length <= MAX_MANIFEST_BYTES &&
                raw.toByteArray(Charsets.UTF_8).size <= MAX_MANIFEST_BYTES)
            val json = StrictReleaseJson(raw).read()
            checkPolicy(identityFields.all(json::has), PENDING_VERIFICATION)
            checkPolicy(json.long("schemaVersion") == 1L)
            checkPolicy(
                json.text("channel") == CHANNEL &&
                    json.text("package") == SUPPORTED_PACKAGE,
            )
            checkPolicy(
                json.text("control") == CONTROL_ORIGIN &&
                    json.text("organizationId") == ORGANIZATION_ID,
            )
            // A missing key makes opt return null, which is neither false nor true. So both flags
            // must be literal JSON booleans or the message is NOT_APPROVED. This runs before the
            // unknown-key check, so an unapproved manifest reports NOT_APPROVED even when it has
            // extra keys.
            checkPolicy(json.opt("localOnly") == false && json.opt("upgradeAcceptance") == true, NOT_APPROVED)
            checkPolicy(json.keys().asSequence().all(allowedFields::contains))
            val physicalGpsAcceptance = json.opt("physicalGpsAcceptance")
            checkPolicy(physicalGpsAcceptance is Boolean)
            if (json.has("classification")) {
                checkPolicy(displayText(json.text("classification"), 240))
            }

            val version = json.text("version")
            val versionCode = json.long("versionCode")
            val bytes = json.long("bytes")
            val sha256 = json.text("sha256")
            val download = json.text("download")
            checkPolicy(versionPattern.matches(version))
            checkPolicy(versionCode in 1..Int.MAX_VALUE &&
                bytes in 1..MAX_APK_BYTES)
            checkPolicy(Regex("[a-f0-9]{64}").matches(sha256))
            // The path is built from the code itself; for example, versionCode 42 must have
            // download "/gps-custody-preview-42.apk".
            checkPolicy(download == "/gps-custody-preview-$versionCode.apk")

            // The reader stops at 12 items, and the same limit is checked again here on the parsed
            // array.
            val changesValue = json.opt("changes") as? JSONArray ?: fail()
            checkPolicy(changesValue.length() <= 12)
            val changes = Collections.unmodifiableList(
                (0 until changesValue.length()).map { index ->
                    val item = changesValue.opt(index) as? String ?: fail()
                    checkPolicy(displayText(item, 240))
                    item
                },
            )

            CustodyRelease(
                version = version,
                versionCode = versionCode,
                bytes = bytes,
                sha256 = sha256,
                downloadPath = download,
                changes = changes,
                physicalGpsAcceptance = physicalGpsAcceptance as Boolean,
            )
        } catch (error: CustodyReleasePolicyException) {
            // Policy exceptions are rethrown so their own messages survive. Any other failure,
            // such as a ClassCastException, becomes INVALID.
            throw error
        } catch (ignored: Exception) {
            fail()
        }
    }

    fun compare(
        release: CustodyRelease,
        installedCode: Long,
        installedVersion: String,
    ): CustodyReleaseDecision {
        checkPolicy(installedCode in 1L..Int.MAX_VALUE.toLong() &&
            versionPattern.matches(installedVersion))
        checkPolicy(release.versionCode in 1..Int.MAX_VALUE &&
            versionPattern.matches(release.version))
        // For example, release 5 against installed 4 gives NEWER. Equal codes with "1.0" against
        // "1.0.1" throw the mismatch message instead of SAME.
        return when {
            release.versionCode > installedCode -> CustodyReleaseDecision.NEWER
            release.versionCode < installedCode -> CustodyReleaseDecision.OLDER
            release.version == installedVersion -> CustodyReleaseDecision.SAME
            else -> fail("설치된 앱과 공개 정보의 버전 표시가 다릅니다. " +
                "배포 정보를 다시 확인해야 합니다.")
        }
    }

    /**
     * Missing or non-string values fail; numbers and booleans are not turned into text.
     */
    private fun JSONObject.text(name: String): String {
        val value = opt(name)
        return value as? String ?: fail()
    }

    /**
     * Only Int or Long values pass, so a decimal value or a quoted number fails.
     */
    private fun JSONObject.long(name: String): Long {
        val value = opt(name)
        return when (value) {
            is Int -> value.toLong()
            is Long -> value
            else -> fail()
        }
    }

    /**
     * A valid text is 1 to maxLength UTF-16 units long, has no leading or trailing whitespace and
     * has no control characters anywhere, including newlines.
     */
    private fun displayText(value: String, maxLength: Int): Boolean =
        value.isNotEmpty() &&
            value.length <= maxLength &&
            value == value.trim() &&
            value.none(Char::isISOControl)

    private fun checkPolicy(
        condition: Boolean,
        message: String = INVALID,
    ) {
        if (!condition) {
            fail(message)
        }
    }

    /**
     * The return type is Nothing, so the call can sit on the right of an elvis operator or as a
     * branch result.
     */
    private fun fail(message: String = INVALID): Nothing =
        throw CustodyReleasePolicyException(message)

    // Flat JSON reader: rejects duplicate keys, nested objects, non-string array items and non-integer numbers.
    private class StrictReleaseJson(private val raw: String) {
        // This is the cursor into raw. Every helper skips whitespace and moves it forward only.
        private var at = 0

        fun read(): JSONObject {
            val output = JSONObject()
            take('{')
            if (!consume('}')) {
                do {
                    val key = string()
                    // JSONObject.put would silently overwrite a repeated key, so a duplicate is
                    // rejected before the put.
                    checkPolicy(!output.has(key))
                    take(':')
                    output.put(key, value())
                } while (consume(','))
                take('}')
            }
            whitespace()
            // Anything other than whitespace after the closing brace, such as a second object, is
            // rejected.
            checkPolicy(at == raw.length)
            return output
        }

        private fun value(): Any {
            whitespace()
            return when (raw.getOrNull(at)) {
                '"' -> string()
                '[' -> {
                    take('[')
                    JSONArray().also { values ->
                        if (!consume(']')) {
                            do {
                                // The 13th item fails before it is read. Items go through
                                // string(), so nested arrays, objects, numbers and null are
                                // rejected.
                                checkPolicy(values.length() < 12)
                                values.put(string())
                            } while (consume(','))
                            take(']')
                        }
                    }
                }
                't' -> true.also { literal("true") }
                'f' -> false.also { literal("false") }
                'n' -> JSONObject.NULL.also { literal("null") }
                '-', in '0'..'9' -> {
                    val start = at
                    if (raw[at] == '-') at++
                    while (raw.getOrNull(at)?.let { it in '0'..'9' } == true) {
                        at++
                    }
                    val number = raw.substring(start, at)
                    // The pattern rejects leading zeros such as "01" and a lone "-". toLongOrNull
                    // then rejects values beyond the Long range.
                    checkPolicy(number.matches(Regex("-?(0|[1-9][0-9]*)")))
                    number.toLongOrNull() ?: fail()
                }
                else -> fail()
            }
        }

        // This scans to the closing quote while checking escapes, then hands the exact quoted
        // slice to JSONTokener to decode.
        private fun string(): String {
            whitespace()
            checkPolicy(raw.getOrNull(at) == '"')
            // start keeps the position of the opening quote, so the substring passed on includes
            // both quotes.
            val start = at++
            while (at < raw.length) {
                when (val character = raw[at++]) {
                    '"' -> {
                        val parsed = (JSONTokener(raw.substring(start, at)).nextValue()
                            as? String ?: fail())
                        // Reject unpaired surrogates in the decoded text.
                        var index = 0
                        while (index < parsed.length) {
                            val next = index + 1
                            val current = parsed[index]
                            if (current.isHighSurrogate()) {
                                checkPolicy(next < parsed.length && parsed[next].isLowSurrogate())
                                index += 2
                            } else {
                                checkPolicy(!current.isLowSurrogate())
                                index = next
                            }
                        }
                        return parsed
                    }
                    '\\' -> when (raw.getOrNull(at++)) {
                        '"', '\\', '/', 'b', 'f', 'n', 'r', 't' -> Unit
                        'u' -> repeat(4) {
                            val hex = raw.getOrNull(at++)
                            checkPolicy(hex?.digitToIntOrNull(16) != null)
                        }
                        else -> fail()
                    }
                    else -> if (character < ' ') fail()
                }
            }
            // This is reached when the input ends before a closing quote.
            return fail()
        }

        private fun literal(value: String) {
            // Only the literal's own characters are checked. Text right after it, as in "trueX",
            // fails later when the caller expects ',' or '}'.
            checkPolicy(raw.startsWith(value, at))
            at += value.length
        }

        private fun whitespace() {
            // These are the four JSON whitespace characters; other Unicode spaces are left for the
            // caller to reject.
            while (at < raw.length && raw[at] in " \t\n\r") {
                at++
            }
        }

        // Leading whitespace is skipped, and the cursor moves past the character only when it
        // matches; take turns a miss into a policy failure.
        private fun consume(character: Char): Boolean {
            whitespace()
            if (raw.getOrNull(at) != character) {
                return false
            }
            at++
            return true
        }

        private fun take(character: Char) {
            checkPolicy(consume(character))
        }
    }
}
