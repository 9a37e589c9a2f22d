package com.brivofen.ui.designsystem

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/** Corner radii. */
object VpnRadius {
    /** One corner for all M3 Shapes slots. */
    val unified = 6.dp
    /**
     * One shared instance, reused in every Material 3 Shapes slot.
     */
    val unifiedShape = RoundedCornerShape(unified)

    /** Full pill. */
    val pillShape = RoundedCornerShape(999.dp)

    /**
     * Aliases of unified, so changing unified also moves sheet and map corners.
     */
    val sheetTop = unified

    val mapSurface = unified

    /**
     * Callout stays 8 dp regardless of unified.
     */
    val callout = 8.dp
    val calloutShape = RoundedCornerShape(callout)

    val badgeShape = RoundedCornerShape(4.dp)
}
