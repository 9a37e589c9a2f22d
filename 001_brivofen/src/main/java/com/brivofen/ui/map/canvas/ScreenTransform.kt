package com.brivofen.ui.map.canvas

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/**
 * Everything needed to move between screen space and world space for one frame.
 *
 * `screen = world * scale + translation`, per axis.
 */
data class ScreenTransform(val scale: Float, val tx: Float, val ty: Float) {
    /**
     * Example: scale 2 and tx 100 map world x 10 to screen x 120.
     */
    fun toScreenX(worldX: Float): Float = worldX * scale + tx

    fun toScreenY(worldY: Float): Float = worldY * scale + ty

    fun toScreen(
        worldX: Float,
        worldY: Float,
    ): Offset = Offset(toScreenX(worldX), toScreenY(worldY))

    /**
     * Inverse of toScreenX, so scale must be nonzero. With the values above, screen x 120 maps
     * back to world x 10.
     */
    fun toWorldX(screenX: Float): Float = (screenX - tx) / scale

    fun toWorldY(screenY: Float): Float = (screenY - ty) / scale

    /** World-space rect currently on screen. */
    fun visibleWorldRect(viewport: Viewport): Rect =
        Rect(
            left = toWorldX(0f),
            top = toWorldY(0f),
            right = toWorldX(viewport.widthPx.toFloat()),
            bottom = toWorldY(viewport.heightPx.toFloat()),
        )
}
