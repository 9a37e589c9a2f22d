package com.brivofen.ui.tv

import androidx.compose.ui.unit.Dp
import kotlin.comparisons.maxOf

/** Rail widths derived from [TvHomeConstants]. */
object TvNavRailDefaults {
    /** Leading gutter that always clears the safe-start inset. */
    fun leadingGutter(safeStart: Dp): Dp = maxOf(TvHomeConstants.RailGutter, safeStart)

    /** Collapsed rail width: leading gutter + collapsed content width. */
    fun collapsedWidth(safeStart: Dp): Dp = leadingGutter(safeStart) + TvHomeConstants.RailCollapsedContent
}
