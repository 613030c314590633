/*
 * Checks a scanned pack-label string against the current organization and turns it into an
 * UnverifiedPackLabel. parse validates the organization id, matches the whole string against one
 * URI shape, and decodes the organization and item segments through decodeCanonical. It then
 * bounds the version and only afterwards compares scope and label kind. Every rejection throws
 * PackLabelException through reject, so a returned label has passed all checks.
 */
package com.dorvonor.carrier.domain

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

object PackLabelParser {
    /**
     * Groups: 1 organization, 2 label kind, 3 item id, 4 version without a leading zero; the v
     * query is required and nothing may follow it.
     */
    private val format = Regex("gps://organizations/([^/?#]+)/(packs|outers)/([^/?#]+)\\?v=([1-9][0-9]*)")
    /**
     * Characters written unescaped on re-encoding; any other character must appear as %XX.
     */
    private const val safe = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_.!~*'()"

    fun parse(
        raw: String,
        organizationId: String,
        purpose: CustodyScanPurpose,
    ): UnverifiedPackLabel {
        if (!validIdentifier(organizationId)) reject(PackLabelError.ORGANIZATION_SCOPE_VIOLATION, "현재 재고 조직을 확인해 주세요.")
        if (raw.length > 4_096) reject(PackLabelError.INVALID_LABEL, "상자 QR 형식이 올바르지 않습니다.")
        val match = format.matchEntire(raw) ?: reject(
            PackLabelError.INVALID_LABEL,
            "거점 도착 QR이 아닌 소형박스 라벨을 촬영해 주세요.",
        )
        val scopeId = decodeCanonical(match.groupValues[1])
        val ownerId = decodeCanonical(match.groupValues[3])
        // The upper bound is 2^53 - 1, and a digit string too long for Long fails toLongOrNull.
        val version = match.groupValues[4].toLongOrNull()
            ?.takeIf { it in 1..9_007_199_254_740_991L && it.toString() == match.groupValues[4] }
            ?: reject(PackLabelError.INVALID_LABEL, "상자 라벨 버전이 올바르지 않습니다.")
        if (scopeId != organizationId) {
            reject(PackLabelError.ORGANIZATION_SCOPE_VIOLATION, "다른 조직의 상자 라벨입니다.")
        }
        // An outers label has passed every other check, so it is reported as a purpose mismatch
        // rather than an invalid label.
        if (match.groupValues[2] != "packs") {
            reject(PackLabelError.SCAN_PURPOSE_MISMATCH, "큰 상자 QR은 구성 조회용입니다. 소형박스를 각각 촬영해 주세요.")
        }
        return UnverifiedPackLabel(scopeId, ownerId, version, raw, purpose)
    }

    private fun decodeCanonical(segment: String): String {
        val bytes = ByteArrayOutputStream()
        var index = 0
        while (index < segment.length) {
            val character = segment[index]
            if (character == '%') {
                // Two characters must follow '%'; for example, "ab%4" fails here.
                if (index + 2 >= segment.length) invalidEncoding()
                // Lowercase hex decodes here but later fails the canonical comparison, because
                // re-encoding emits uppercase.
                bytes.write(segment.substring(index + 1, index + 3).toIntOrNull(16) ?: invalidEncoding())
                index += 3
            } else {
                if (character !in safe) invalidEncoding()
                bytes.write(character.code)
                index += 1
            }
        }
        // REPORT makes broken byte sequences throw instead of being replaced, so a lone %C3 is
        // rejected.
        val decoded = try {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes.toByteArray()))
                .toString()
        } catch (_: Exception) {
            invalidEncoding()
        }
        // Re-encode and require the exact original form, so only one spelling of each identifier is accepted.
        val canonical = buildString {
            decoded.toByteArray(Charsets.UTF_8).forEach { byte ->
                val value = byte.toInt() and 0xFF
                val character = value.toChar()
                if (character in safe) append(character) else append('%').append("0123456789ABCDEF"[value shr 4]).append("0123456789ABCDEF"[value and 0x0F])
            }
        }
        // Identifier rules apply to the decoded text, so %0A or a leading %20 is rejected even
        // though each re-encodes exactly; "Org%20A" passes as "Org A".
        if (!validIdentifier(decoded) || canonical != segment) invalidEncoding()
        return decoded
    }

    /**
     * Requires a non-empty value of at most 128 UTF-16 units, with no surrounding whitespace or
     * BOM and no C0, DEL, C1 or surrogate code points.
     */
    private fun validIdentifier(value: String): Boolean {
        return value.isNotEmpty() &&
            value.length <= 128 &&
            value == value.trim { character ->
                character.isWhitespace() || character == '\uFEFF'
            } &&
            value.codePoints().allMatch { it > 31 && it !in 127..159 && it !in 0xD800..0xDFFF }
    }

    private fun invalidEncoding(): Nothing =
        reject(PackLabelError.INVALID_LABEL, "현재 앱에서 발급한 상자 QR 형식인지 확인해 주세요.")

    private fun reject(code: PackLabelError, message: String): Nothing =
        throw PackLabelException(code, message)
}
