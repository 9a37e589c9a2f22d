package com.brivofen.ui.designsystem

import androidx.compose.ui.unit.dp

/** Icon bounds. */
object VpnIconSize {
    /**
     * Sizes ascend 18, 20, 24, 32, 40 dp; Lg matches the 24 dp Material icon.
     */
    val Sm = 18.dp
    val Md = 20.dp
    val Lg = 24.dp
    val Xl = 32.dp
    val Xxl = 40.dp
}
