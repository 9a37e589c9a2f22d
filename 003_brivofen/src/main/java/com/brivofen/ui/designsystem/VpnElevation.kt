package com.brivofen.ui.designsystem

import androidx.compose.ui.unit.dp

/**
 * 阴影语义档。
 */
object VpnElevation {
    /** 8.dp 阴影高度。 */
    val level4 = 8.dp
}
