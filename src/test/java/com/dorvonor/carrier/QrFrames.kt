/*
 * Paints a 640 by 480 NV21 frame with white luma and neutral 128 chroma, then draws one QR per
 * value in equal slots across the width. With two values, each side is min(300, 440) = 300, placed
 * at left 10 and 330, top 90.
 */
package com.dorvonor.carrier

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/** An NV21 frame of Robolectric's ShadowCamera preview (640 × 480) showing these QR codes side by side. */
fun qrPreviewFrame(vararg values: String): ByteArray {
    val width = 640
    val height = 480
    val frame = ByteArray(width * height * 3 / 2) { if (it < width * height) 255.toByte() else 128.toByte() }
    val side = minOf(width / values.size - 20, height - 40)
    values.forEachIndexed { index, value ->
        val matrix = QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, side, side)
        val left = index * (width / values.size) + 10
        val top = (height - side) / 2
        for (y in 0 until side) for (x in 0 until side) {
            if (matrix[x, y]) frame[(top + y) * width + left + x] = 0
        }
    }
    return frame
}
