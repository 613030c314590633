/*
 * Encrypts and decrypts single strings with AES-GCM under a caller's key and associated data, as
 * the text envelope "v1.<Base64 IV>.<Base64 ciphertext>". Encryption encodes to UTF-8 strictly,
 * lets the cipher choose the IV, and wipes the plaintext bytes afterwards. Decryption checks the
 * envelope shape and sizes before the GCM tag check, and wipes the decrypted bytes once decoded.
 * Both sides use the size limits in CustodyRecordPolicy. The same associated data must be passed
 * to both, or the tag check fails.
 */
package com.dorvonor.carrier.data

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

internal object CustodyRecordCipher {
    fun encrypt(value: String, key: SecretKey, associatedData: ByteArray): String {
        // The length here counts UTF-16 chars, but one char can need up to three UTF-8 bytes, so
        // the byte count is checked again after encoding.
        require(value.length in 1..CustodyRecordPolicy.MAX_PLAINTEXT_BYTES)
        require(value.isNotBlank())
        require(associatedData.isNotEmpty())
        // REPORT makes unpaired surrogates throw instead of being silently replaced.
        val plaintext = Charsets.UTF_8.newEncoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).encode(CharBuffer.wrap(value)).also { buffer ->
            require(buffer.remaining() <= CustodyRecordPolicy.MAX_PLAINTEXT_BYTES) { "Custody record exceeds its bounded size" }
        }.let { encoded -> ByteArray(encoded.remaining()).also { encoded.get(it) } }
        try {
            val cipher = Cipher.getInstance(TRANSFORMATION).apply {
                // No IV is passed, so the provider generates one, which is read back through
                // cipher.iv. Decrypt accepts only a 12-byte IV.
                init(Cipher.ENCRYPT_MODE, key)
                updateAAD(associatedData)
            }
            val ciphertext = cipher.doFinal(plaintext)
            val encoder = Base64.getEncoder()
            return "v1." + encoder.encodeToString(cipher.iv) + "." + encoder.encodeToString(ciphertext)
        } finally {
            // Runs even when encryption throws, so the plaintext copy is always wiped.
            plaintext.fill(0)
        }
    }

    fun decrypt(encoded: String, key: SecretKey, associatedData: ByteArray): String {
        require(encoded.length <= CustodyRecordPolicy.MAX_ENCODED_BYTES)
        require(associatedData.isNotEmpty())
        // With limit 3, extra dots stay in the third part. The Base64 decoder then rejects them.
        val parts = encoded.split('.', limit = 3)
        require(parts.size == 3 && parts[0] == "v1") { "Invalid encrypted custody record envelope" }
        val decoder = Base64.getDecoder()
        val iv = decoder.decode(parts[1])
        val ciphertext = decoder.decode(parts[2])
        require(iv.size == 12)
        // The minimum of 17 is the 16-byte tag plus at least one plaintext byte, matching
        // encrypt's non-empty rule. The maximum is the plaintext cap plus the tag.
        require(ciphertext.size in 17..CustodyRecordPolicy.MAX_PLAINTEXT_BYTES + 16)
        val plaintext = Cipher.getInstance(TRANSFORMATION).apply {
            init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_LENGTH_BITS, iv))
            updateAAD(associatedData)
        }.let { AuthenticatedCipherReader.decrypt(it, ciphertext) }
        try {
            // Strict decoding rejects malformed bytes, and a blank result is refused just as
            // encrypt refuses blank input.
            return Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(plaintext)).toString()
                .also { require(it.isNotBlank()) }
        } finally {
            plaintext.fill(0)
        }
    }

    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val TAG_LENGTH_BITS = 128
}
