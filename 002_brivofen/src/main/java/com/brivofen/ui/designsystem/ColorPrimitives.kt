package com.brivofen.ui.designsystem

import androidx.compose.ui.graphics.Color

/**
 * Raw palette values written as 0xAARRGGBB. Every entry has alpha FF, so all of them are fully
 * opaque.
 */
object ColorPrimitives {
    // ── Brand blue ramp ───────────────────────────────────────────────────
    val brandBlue = Color(0xFF0254FF)
    val brandBlueDark = Color(0xFF2667F3)
    val brandBlueInkDark = Color(0xFF6F9CF5)
    val brandBlueNavy = Color(0xFF001E6B)
    val blueContainerDark = Color(0xFF26334A)
    val blueContainerLight = Color(0xFFDAE5F9)

    // ── Status ramp ───────────────────────────────────────────────────────
    val green500 = Color(0xFF2CBB67)
    val greenInk = Color(0xFF0B7643)
    val greenInkDark = Color(0xFF2CBB67) // same value as green500
    val amber500 = Color(0xFFF59E0B)
    val red500 = Color(0xFFEF4444)
    val redInk = Color(0xFFC62B2B)
    val redInkDark = Color(0xFFFF6557)

    // ── Neutrals ──────────────────────────────────────────────────────────
    val neutralMuted = Color(0xFF9E9E9E)
    val ink = Color(0xFF111111)

    // ── Material DARK slots ──────────────────────────────────────────────
    val materialDarkBackground = Color(0xFF000000)
    val materialDarkSurface = Color(0xFF0F0F11)
    /**
     * Same value as materialDarkBackground, but it is a separate entry, so changing one leaves the
     * other unchanged.
     */
    val materialDarkNavRail = Color(0xFF000000)
    val materialDarkSurfaceContainer = Color(0xFF131315)
    val materialDarkSurfaceVariant = Color(0xFF161618)
    val materialDarkControl = Color(0xFF222226)
    val materialDarkOutline = Color(0xFF232327)
    val materialDarkControlRing = Color(0xFF36363A)
    val materialDarkDivider = Color(0xFF1F1F22)
    val materialDarkSwitchTrack = Color(0xFF303034)
    val materialDarkTextSecondary = Color(0xFF8E8E93)
    val materialDarkOnSurfaceVariant = Color(0xFF98989D)

    // ── Material LIGHT slots ─────────────────────────────────────────────
    val materialLightBackground = Color(0xFFF2F2F5)
    val materialLightSurface = Color(0xFFF9F9FB)
    /**
     * Same value as materialLightBackground, kept as a separate entry in the same way.
     */
    val materialLightNavRail = Color(0xFFF2F2F5)
    val materialLightSurfaceContainer = Color(0xFFF6F6F8)
    /**
     * Same value as white, and the brightest colour in the light ramp.
     */
    val materialLightSurfaceVariant = Color(0xFFFFFFFF)
    val materialLightControl = Color(0xFFE6E6EB)
    val materialLightOutline = Color(0xFFDCDCE1)
    val materialLightControlRing = Color(0xFFCDCDD2)
    val materialLightDivider = Color(0xFFE4E4E8)
    val materialLightSwitchTrack = Color(0xFFD5D5DA)
    val materialLightTextSecondary = Color(0xFF737378)
    val materialLightOnSurfaceVariant = Color(0xFF66666B)

    // ── Semantic convenience ──────────────────────────────────────────────
    val white = Color(0xFFFFFFFF)
}
