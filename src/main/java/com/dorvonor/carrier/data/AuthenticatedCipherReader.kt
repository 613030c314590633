/*
 * Decrypts an authenticated ciphertext with an already initialized cipher by feeding it 32 KiB
 * slices and finishing with doFinal, where the authentication tag is checked. Output from the
 * update calls is gathered in one buffer sized to the ciphertext and wiped afterwards, and each
 * chunk's output is zeroed once copied.
 */
package com.dorvonor.carrier.data

import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException

object AuthenticatedCipherReader {
    private const val INPUT_CHUNK_BYTES = 32 * 1024

    /**
     * Runs AEAD decryption directly from its bounded encrypted input.
     */
    @Throws(BadPaddingException::class, IllegalBlockSizeException::class)
    fun decrypt(cipher: Cipher, ciphertext: ByteArray): ByteArray {
        var buffer: ByteArray? = null
        var written = 0
        var offset = 0
        var finalOutput: ByteArray? = null

        try {
            // The loop runs only while more than one chunk remains, so doFinal always gets the
            // last slice (1 to 32768 bytes, or empty input); for example, 70000 bytes give two
            // updates and doFinal on 4464.
            while (ciphertext.size - offset > INPUT_CHUNK_BYTES) {
                val update = cipher.update(ciphertext, offset, INPUT_CHUNK_BYTES)
                try {
                    if (update != null && update.isNotEmpty()) {
                        // Plaintext never outgrows the ciphertext, so the buffer must still have
                        // room.
                        check(update.size <= ciphertext.size - written) {
                            "Unexpected authenticated cipher output length"
                        }
                        if (buffer == null) buffer = ByteArray(ciphertext.size)
                        update.copyInto(buffer, destinationOffset = written)
                        written += update.size
                    }
                } finally {
                    update?.fill(0)
                }
                offset += INPUT_CHUNK_BYTES
            }

            val output = cipher.doFinal(ciphertext, offset, ciphertext.size - offset)
            // Returned as-is when nothing was buffered, so it must not be wiped below.
            val target = buffer ?: return output
            finalOutput = output
            check(finalOutput.size <= ciphertext.size - written) {
                "Unexpected authenticated cipher output length"
            }
            finalOutput.copyInto(target, destinationOffset = written)
            // Trims the result to the written bytes, because the full-size buffer is wiped in
            // finally.
            return target.copyOf(written + finalOutput.size)
        } finally {
            buffer?.fill(0)
            finalOutput?.fill(0)
        }
    }
}
