/*
 * Constants for the shared servers map card: expand and collapse timings, fade and reveal
 * fractions, control and touch-target sizes, glyph geometry and alpha levels, with two paddings
 * derived from the shared spacing scale.
 */
package com.brivofen.ui.servers

import androidx.compose.ui.unit.dp
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnSpacing

private const val HEADER_SCALE_IN = 0.96f
private const val CALLOUT_POP_START = 0.8f
private const val CALLOUT_FADE_IN_MS = 150
private val MapCardCornerRadius = VpnRadius.mapSurface
private const val MAP_CARD_EXPAND_MS = 320
private const val MAP_CARD_COLLAPSE_MS = 260
private const val MAP_CHROME_FADE_FRACTION = 0.45f
private const val MAP_CONTROLS_REVEAL_START = 0.6f
private const val MAP_CONTROLS_POP_SCALE = 0.85f
private const val MAP_GLYPH_SWAP_START = 0.4f
private const val MAP_GLYPH_SWAP_END = 0.6f
private const val MAP_GLYPH_QUARTER_TURN = 90f
private val MapCardMinHeight = 160.dp
private val MapControlButtonSize = 32.dp
private val MapControlTargetSize = 48.dp
// How far the touch target extends past the visible button on each side.
private val MapControlTargetOverhang = (MapControlTargetSize - MapControlButtonSize) / 2
/**
 * The overhang is (48.dp - 32.dp) / 2 = 8.dp, so this padding plus the overhang equals
 * VpnSpacing.md. coerceAtLeast clamps it to 0.dp if md is smaller than 8.dp.
 */
internal val MapExpandButtonPadding =
    (VpnSpacing.md - MapControlTargetOverhang).coerceAtLeast(0.dp)
/**
 * Derived the same way from VpnSpacing.lg, and also clamped at zero.
 */
internal val MapZoomControlsPadding =
    (VpnSpacing.lg - MapControlTargetOverhang).coerceAtLeast(0.dp)
internal val MapControlGlyphSize = 18.dp
internal val MapControlMinusWidth = 12.dp
internal val MapControlMinusThickness = 1.5.dp
/**
 * Reuses the minus bar's 1.5.dp thickness, so changing that value changes both strokes.
 */
internal val MapGlyphStroke = MapControlMinusThickness
private const val GLYPH_ARM_FRACTION = 0.33f
private const val MAP_CONTROL_SURFACE_ALPHA = 0.72f
private const val MAP_CONTROL_DISABLED_ALPHA = 0.38f
private const val BRAND_LOGO_GLYPH_SCALE = 1.75f
