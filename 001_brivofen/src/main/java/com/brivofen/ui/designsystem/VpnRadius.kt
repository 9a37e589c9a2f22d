package com.brivofen.ui.designsystem

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/** Corner radii. */
object VpnRadius {
    /** One corner for all M3 Shapes slots. */
    val Unified = 6.dp
    /**
     * One shared instance, reused in every Material 3 Shapes slot.
     */
    val UnifiedShape = RoundedCornerShape(Unified)

    /** Full pill. */
    val PillShape = RoundedCornerShape(999.dp)

    /**
     * Aliases of Unified, so changing Unified also moves sheet and map corners.
     */
    val SheetTop = Unified

    val MapSurface = Unified

    /**
     * Callout stays 8 dp regardless of Unified.
     */
    val Callout = 8.dp
    val CalloutShape = RoundedCornerShape(Callout)

    val BadgeShape = RoundedCornerShape(4.dp)
}
