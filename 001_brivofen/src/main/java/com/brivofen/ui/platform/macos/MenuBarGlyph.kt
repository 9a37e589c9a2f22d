package com.brivofen.ui.platform.macos

/**
 * The status-item mark, pre-rendered as PNG data for the backing scales macOS
 * may ask for.
 */
class MenuBarGlyph(
    /** One PNG per backing scale. */
    val pngRenditions: List<ByteArray>,
    val points: Double,
    val description: String,
)
