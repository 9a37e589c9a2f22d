/*
 * Fixed button heights in three sizes, from 36 to 56 dp.
 */
package com.brivofen.ui.designsystem

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Canonical button heights. */
object VpnButtonHeight {
    val sm: Dp = 36.dp
    val md: Dp = 48.dp
    val lg: Dp = 56.dp
}
