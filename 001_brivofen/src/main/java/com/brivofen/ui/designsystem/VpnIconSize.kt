package com.brivofen.ui.designsystem

import androidx.compose.ui.unit.dp

/** Icon bounds. */
object VpnIconSize {
    /**
     * Sizes ascend 16, 18, 20, 24, 32, 40 dp; lg matches the 24 dp Material icon.
     */
    val xs = 16.dp
    val sm = 18.dp
    val md = 20.dp
    val lg = 24.dp
    val xl = 32.dp
    val xxl = 40.dp
}
