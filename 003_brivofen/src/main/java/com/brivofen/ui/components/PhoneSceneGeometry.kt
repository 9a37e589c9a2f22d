/*
 * Gives fixed dp positions for a phone frame inside the viewport and for its screen, which is
 * inset by the bezel.
 */
package com.brivofen.ui.components

import androidx.compose.ui.unit.dp

object PhoneSceneGeometry {
    val ViewportWidth = 320.dp
    val PhoneWidth = 232.dp
    val PhoneHeight = 440.dp

    // Phone frame is centred horizontally in the viewport
    val PhoneX = (ViewportWidth - PhoneWidth) / 2
    val PhoneY = 10.dp
    val Bezel = 5.dp
    /**
     * 232 minus 5 on each side gives a 222dp screen width.
     */
    val ScreenWidth = PhoneWidth - Bezel * 2
    val ScreenX = PhoneX + Bezel
    val ScreenY = PhoneY + Bezel
}
