/*
 * Binds a payload to an encoder and renders it on demand with a size of 1024.
 */
package com.brivofen.ui.install

import androidx.compose.ui.graphics.ImageBitmap

internal class QrBitmapEncoding(
    private val qrEncoder: QrEncoder,
    private val payload: String,
) {
    suspend fun encode(): ImageBitmap = qrEncoder.encode(payload, size = 1024)
}
