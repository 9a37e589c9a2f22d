/*
 * Contract for rendering a payload string into an image bitmap at a requested size.
 */
package com.brivofen.ui.install

import androidx.compose.ui.graphics.ImageBitmap

interface QrEncoder {
    fun encode(
        payload: String,
        size: Int,
    ): ImageBitmap
}
