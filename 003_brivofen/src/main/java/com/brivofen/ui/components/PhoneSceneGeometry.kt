/*
 * Gives fixed dp positions for a phone frame inside the viewport and for its screen, which is
 * inset by the bezel.
 */
package com.brivofen.ui.components

import androidx.compose.ui.unit.dp

object PhoneSceneGeometry {
    val viewportWidth = 320.dp
    val phoneWidth = 232.dp
    val phoneHeight = 440.dp

    // Phone frame is centred horizontally in the viewport
    val phoneX = (viewportWidth - phoneWidth) / 2
    val phoneY = 10.dp
    val bezel = 5.dp
    /**
     * 232 minus 5 on each side gives a 222dp screen width.
     */
    val screenWidth = phoneWidth - bezel * 2
    val screenX = phoneX + bezel
    val screenY = phoneY + bezel
}
