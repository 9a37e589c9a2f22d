/*
 * Defines the fixed sizes, timings and progress fractions for the shared servers map screen:
 * header and callout entry, map card expand and collapse, and its zoom controls. The control
 * paddings are derived from the button and target sizes, so changing either also moves the
 * paddings.
 */
package com.brivofen.ui.servers

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnSpacing
import kotlin.ranges.coerceAtLeast

/** Starting scale for the header scale-in. */
private const val HEADER_SCALE_IN = 0.96f

// Map emphasis: secondary callouts pop in with a short fade.
internal const val CALLOUT_POP_START = 0.8f
internal const val CALLOUT_FADE_IN_MS = 150

// Map card expand/collapse animation.
private val MapCardCornerRadius = VpnRadius.mapSurface
internal const val MAP_CARD_EXPAND_MS = 320
/**
 * Collapse runs 60 ms shorter than the 320 ms expand.
 */
internal const val MAP_CARD_COLLAPSE_MS = 260
internal const val MAP_CHROME_FADE_FRACTION = 0.45f

// Zoom control reveal on expand: pops in after the chrome.
internal const val MAP_CONTROLS_REVEAL_START = 0.60f
private const val MAP_CONTROLS_POP_SCALE = 0.85f

// +/- glyph swap window while the map zooms.
internal const val MAP_GLYPH_SWAP_START = 0.40f
/**
 * The swap spans 0.40 to 0.60 of progress, one fifth of the zoom.
 */
internal const val MAP_GLYPH_SWAP_END = 0.60f
internal const val MAP_GLYPH_QUARTER_TURN = 90f
private val MapCardMinHeight = 160.dp
private val MapControlButtonSize = 32.dp
private val MapControlRingWidth = 1.dp

/** A 32 dp icon gets a larger tap/layout footprint while preserving its visual size. */
private val MapControlTargetSize = 48.dp
/**
 * Each side gains (48 - 32) / 2 = 8 dp beyond the visible button.
 */
private val MapControlTargetOverhang = (MapControlTargetSize - MapControlButtonSize) / 2
/**
 * Subtracting the 8 dp overhang keeps the visible button edge at the spacing token's distance, and
 * the clamp stops the padding going negative.
 */
internal val MapExpandButtonPadding = (VpnSpacing.md - MapControlTargetOverhang).coerceAtLeast(0.dp)
internal val MapZoomControlsPadding = (VpnSpacing.lg - MapControlTargetOverhang).coerceAtLeast(0.dp)

internal val MapControlGlyphSize = 18.dp

internal val MapControlMinusWidth = 12.dp
internal val MapControlMinusThickness = 1.5.dp
/**
 * Glyph strokes share the minus bar's 1.5 dp thickness.
 */
internal val MapGlyphStroke = MapControlMinusThickness

/** Center cross arm length as a fraction of the glyph size. */
internal const val GLYPH_ARM_FRACTION = 0.33f

// Alpha of the surface behind the +/- controls, and of disabled controls.
internal const val MAP_CONTROL_SURFACE_ALPHA = 0.72f
internal const val MAP_CONTROL_DISABLED_ALPHA = 0.38f

// Scale of the brand mark inside the 18dp icon frame.
internal const val BRAND_LOGO_GLYPH_SCALE = 1.75f
