/*
 * Encodes a payload into a ZXing QR bit matrix and flattens it, row by row, into opaque black or
 * white ARGB pixels.
 */
package com.brivofen.ui.install

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/** One module of quiet zone around the code. */
private const val QR_MARGIN_MODULES = 1

/**
 * These hex literals are larger than Int's range, so toInt keeps their 32 bits.
 */
private const val PIXEL_BLACK = 0xFF_00_00_00.toInt()
private const val PIXEL_WHITE = 0xFF_FF_FF_FF.toInt()

/**
 * Encodes [payload] into ARGB pixels.
 */
internal fun encodeQrPixels(
    payload: String,
    size: Int,
): QrPixels {
    require(size > 0) { "QR bitmap size must be positive" }
    // Level H tolerates the most damage, and UTF-8 keeps non-ASCII payloads intact.
    val hints: Map<EncodeHintType, Any> = mapOf(
        EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.H,
        EncodeHintType.MARGIN to QR_MARGIN_MODULES,
        EncodeHintType.CHARACTER_SET to "UTF-8",
    )
    val matrix =
        QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, size, size, hints)
    // The matrix can be larger than size when the code needs more modules, so the real dimensions
    // are read from it.
    val width = matrix.width
    val height = matrix.height
    val pixels = IntArray(width * height)
    var index = 0
    for (y in 0 until height) {
        for (x in 0 until width) {
            // Pixels are stored in row-major order, so index equals y * width + x.
            pixels[index] = if (matrix.get(x, y)) PIXEL_BLACK else PIXEL_WHITE
            index++
        }
    }
    return QrPixels(width, height, pixels)
}
