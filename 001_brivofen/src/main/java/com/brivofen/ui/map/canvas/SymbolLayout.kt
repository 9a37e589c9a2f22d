package com.brivofen.ui.map.canvas

/**
 * `layout.*` fields on a symbol layer.
 */
data class SymbolLayout(
    val textSizeDp: ZoomFunction,
    val textField: ZoomSteps<String>,
    val textTransform: ZoomSteps<String>,
    val maxWidthEm: Float,
)
