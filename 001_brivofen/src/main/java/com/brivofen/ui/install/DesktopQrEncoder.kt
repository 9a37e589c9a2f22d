/*
 * Turns encodeQrPixels' ARGB output into a Compose ImageBitmap through an AWT BufferedImage.
 */
package com.brivofen.ui.install

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.awt.image.BufferedImage

class DesktopQrEncoder : QrEncoder {
    override fun encode(payload: String, size: Int): ImageBitmap {
        val qr = encodeQrPixels(payload, size)
        val image = BufferedImage(qr.width, qr.height, BufferedImage.TYPE_INT_ARGB)
        // Stride equals width, so argb is read row by row as width × height pixels.
        image.setRGB(0, 0, qr.width, qr.height, qr.argb, 0, qr.width)
        return image.toComposeImageBitmap()
    }
}
