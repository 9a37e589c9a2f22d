package com.brivofen.ui.tv

import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnSpacing

/**
 * Layout constants for the TV home screen.
 */
object TvHomeConstants {
    /** Collapsed compact rail column: focusable icon square size. */
    val RailItemSize = 48.dp

    /** Gutter between the collapsed rail column and primary surface. */
    val RailGutter = VpnSpacing.xl

    /** Collapsed rail column: focusable icon square plus its gutter. */
    val RailCollapsedContent = RailItemSize + RailGutter

    /** Width the expanded drawer targets. */
    val RailExpandedContent = 220.dp

    /** Gap between the rail column and its labels in the expanded drawer. */
    val RailLabelGap = VpnSpacing.md

    /** Rail item shape. */
    val RailItemShape: Shape = VpnRadius.unifiedShape

    /** Rail icon size. */
    val RailIconSize = 22.dp

    /** Rail item vertical spacing. */
    val RailItemSpacing = VpnSpacing.md

    /** Hero world-map height. */
    val HeroMapHeight = 240.dp

    /** Connect/disconnect button width. */
    val HeroButtonWidth = 240.dp

    /** Row card dimensions; landscape tile geometry. */
    val CardWidth = 220.dp
    /**
     * A 220 x 104dp card is about 2.1:1. At CardFocusScale it grows to 231 x 109.2dp, 11dp wider
     * and 5.2dp taller. If scaled about its centre, that is 5.5dp per side and 2.6dp top and
     * bottom, so row spacing should allow for it.
     */
    val CardHeight = 104.dp

    /** Scale factor for the focused row card. */
    const val CardFocusScale = 1.05f

    /** Drawer expansion duration. */
    const val RailExpandMs = 220
    
    /** Collapse duration on focus loss (leaving the rail). */
    const val RailCollapseMs = 160
    
    /** Grace period before collapsing the drawer. */
    const val RailCollapseGraceMs = 120L
    
    /** Fraction of width at which labels begin to fade in. */
    const val RailLabelRevealStart = 0.55f
}
