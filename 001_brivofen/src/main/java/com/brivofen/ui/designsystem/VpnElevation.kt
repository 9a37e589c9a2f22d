/*
 * Two elevation steps: flat at 0 dp, raised at 8 dp.
 */
package com.brivofen.ui.designsystem

import androidx.compose.ui.unit.dp

/** Elevation scale. */
object VpnElevation {
    val None = 0.dp
    val Level4 = 8.dp
}
