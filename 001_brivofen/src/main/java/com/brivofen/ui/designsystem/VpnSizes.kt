package com.brivofen.ui.designsystem

import androidx.compose.ui.unit.dp

/** Sizes of single large elements. */
object VpnSizes {
    /** Illustration heading an empty state. */
    val hero = 96.dp
}
