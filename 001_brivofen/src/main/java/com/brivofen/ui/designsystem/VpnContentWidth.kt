package com.brivofen.ui.designsystem

import androidx.compose.ui.unit.dp

/** Content column widths. */
object VpnContentWidth {
    /** Max content column width. */
    val max = 560.dp
}
