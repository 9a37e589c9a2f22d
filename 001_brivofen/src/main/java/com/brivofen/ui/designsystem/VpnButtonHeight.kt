package com.brivofen.ui.designsystem

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Canonical button heights. */
object VpnButtonHeight {
    val Sm: Dp = 36.dp
    /**
     * 48dp matches the common minimum touch-target size.
     */
    val Md: Dp = 48.dp
    val Lg: Dp = 56.dp
}
