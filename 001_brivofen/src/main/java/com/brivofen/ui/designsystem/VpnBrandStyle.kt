package com.brivofen.ui.designsystem

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Brand palette + gradient tokens. */
object VpnBrandStyle {
    /**
     * Dark base colour. OnGraphite is its matching foreground.
     */
    val Graphite = Color(0xFF171321)
    /**
     * Violet, Rose and Peach are the dark-theme selectionBorder stops, which are applied in
     * reverse order (Peach first).
     */
    val Violet   = Color(0xFFA38ADE)
    val Rose     = Color(0xFFD98AB9)
    val Peach    = Color(0xFFF1AD87)

    /** Off-white foreground for use directly on [Graphite]. */
    val OnGraphite = Color(0xFFF7F3FC)

    /** Brand call-to-action gradient, used as a background for high-importance actions. */
    fun actionBackground(): Brush = Brush.linearGradient(
        colors = listOf(
            Color(0xFF824D3F),
            Color(0xFF75415E),
            Color(0xFF514073),
        ),
    )

    /**
     * Brand selection border (Peach → Rose → Violet). Stroke brush for the
     * currently-selected item. Light theme uses deeper variants of each stop.
     */
    fun selectionBorder(dark: Boolean): Brush = Brush.linearGradient(
        colors = if (dark) listOf(Peach, Rose, Violet)
                 else      listOf(Color(0xFF9A5D3C), Color(0xFFA34D80), Color(0xFF79559E)),
    )
}
