package com.brivofen.ui.designsystem

import androidx.compose.ui.graphics.Color

/**
 * Raw palette values written as 0xAARRGGBB. Every entry has alpha FF, so all of them are fully
 * opaque.
 */
object ColorPrimitives {
    // ── Brand blue ramp ───────────────────────────────────────────────────
    val BrandBlue = Color(0xFF0254FF)
    val BrandBlueDark = Color(0xFF2667F3)
    val BrandBlueInkDark = Color(0xFF6F9CF5)
    val BrandBlueNavy = Color(0xFF001E6B)
    val BlueContainerDark = Color(0xFF26334A)
    val BlueContainerLight = Color(0xFFDAE5F9)

    // ── Status ramp ───────────────────────────────────────────────────────
    val Green500 = Color(0xFF2CBB67)
    val GreenInk = Color(0xFF0B7643)
    val GreenInkDark = Color(0xFF2CBB67) // same value as Green500
    val Amber500 = Color(0xFFF59E0B)
    val Red500 = Color(0xFFEF4444)
    val RedInk = Color(0xFFC62B2B)
    val RedInkDark = Color(0xFFFF6557)

    // ── Neutrals ──────────────────────────────────────────────────────────
    val NeutralMuted = Color(0xFF9E9E9E)
    val Ink = Color(0xFF111111)

    // ── Material DARK slots ──────────────────────────────────────────────
    val MaterialDarkBackground = Color(0xFF000000)
    val MaterialDarkSurface = Color(0xFF0F0F11)
    /**
     * Same value as MaterialDarkBackground, but it is a separate entry, so changing one leaves the
     * other unchanged.
     */
    val MaterialDarkNavRail = Color(0xFF000000)
    val MaterialDarkSurfaceContainer = Color(0xFF131315)
    val MaterialDarkSurfaceVariant = Color(0xFF161618)
    val MaterialDarkControl = Color(0xFF222226)
    val MaterialDarkOutline = Color(0xFF232327)
    val MaterialDarkControlRing = Color(0xFF36363A)
    val MaterialDarkDivider = Color(0xFF1F1F22)
    val MaterialDarkSwitchTrack = Color(0xFF303034)
    val MaterialDarkTextSecondary = Color(0xFF8E8E93)
    val MaterialDarkOnSurfaceVariant = Color(0xFF98989D)

    // ── Material LIGHT slots ─────────────────────────────────────────────
    val MaterialLightBackground = Color(0xFFF2F2F5)
    val MaterialLightSurface = Color(0xFFF9F9FB)
    /**
     * Same value as MaterialLightBackground, kept as a separate entry in the same way.
     */
    val MaterialLightNavRail = Color(0xFFF2F2F5)
    val MaterialLightSurfaceContainer = Color(0xFFF6F6F8)
    /**
     * Same value as White, and the brightest colour in the light ramp.
     */
    val MaterialLightSurfaceVariant = Color(0xFFFFFFFF)
    val MaterialLightControl = Color(0xFFE6E6EB)
    val MaterialLightOutline = Color(0xFFDCDCE1)
    val MaterialLightControlRing = Color(0xFFCDCDD2)
    val MaterialLightDivider = Color(0xFFE4E4E8)
    val MaterialLightSwitchTrack = Color(0xFFD5D5DA)
    val MaterialLightTextSecondary = Color(0xFF737378)
    val MaterialLightOnSurfaceVariant = Color(0xFF66666B)

    // ── Semantic convenience ──────────────────────────────────────────────
    val White = Color(0xFFFFFFFF)
}
