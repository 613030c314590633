/*
 * Reads a whole response stream into memory and fails with IllegalArgumentException when the
 * stream stalls or its body exceeds the cap; an empty stream yields an empty array.
 */
package com.dorvonor.carrier.data

import java.io.ByteArrayOutputStream
import java.io.InputStream

object MobileCustodyResponseBody {
    fun read(
        input: InputStream,
        maximum: Int,
    ): ByteArray {
        require(maximum in 1..4_194_304)
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8_192)
        while (output.size() <= maximum) {
            // Requests at most one byte past the cap: with maximum 10 and 10 bytes held, one more
            // byte makes 11 and fails the final check.
            val read = input.read(buffer, 0, minOf(buffer.size, maximum - output.size() + 1))
            if (read < 0) break
            require(read > 0) {
                "서버 응답 수신이 중단되었습니다. 원래 요청은 보존했습니다."
            }
            output.write(buffer, 0, read)
        }
        require(output.size() <= maximum) {
            "서버 응답이 너무 큽니다. 원래 요청은 보존했습니다."
        }
        return output.toByteArray()
    }
}
