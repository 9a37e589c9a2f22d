package com.brivofen.ui.map.canvas

/**
 * Canvas size in pixels plus display density.
 */
data class Viewport(
    val widthPx: Int,
    val heightPx: Int,
    val density: Float,
) {
    /**
     * Zero or negative in either dimension counts as empty; density plays no part.
     */
    val isEmpty: Boolean get() = widthPx <= 0 || heightPx <= 0

    companion object {
        val EMPTY = Viewport(widthPx = 0, heightPx = 0, density = 1f)
    }
}
