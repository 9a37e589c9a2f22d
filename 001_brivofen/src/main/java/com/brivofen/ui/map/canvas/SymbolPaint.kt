package com.brivofen.ui.map.canvas

/**
 * `paint.*` fields on a symbol layer.
 */
data class SymbolPaint(
    val textColorArgb: Long,
    val haloColorArgb: Long,
    val haloWidthDp: ZoomFunction,
)
