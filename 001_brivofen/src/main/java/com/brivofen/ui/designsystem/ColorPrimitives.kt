package com.brivofen.ui.designsystem

import androidx.compose.ui.graphics.Color

/**
 * Raw named colour values (primitives) — the bottom layer of the colour model,
 * named by hue + role.
 */
object ColorPrimitives {
    // ── Brand · blue ─────────────────────────────────────────────────────────
    val BrandBlue = Color(0xFF0254FF)        // brand seed — primary accent
    /**
     * Dark-theme primary, a different value from BrandBlue (0x2667F3 vs 0x0254FF), so the two are
     * not interchangeable.
     */
    val BrandBlueDark = Color(0xFF2667F3)    // dark-theme primary
    /**
     * Lighter than BrandBlueDark, for blue text on dark backgrounds.
     */
    val BrandBlueInkDark = Color(0xFF6F9CF5) // dark-mode blue ink
    val BrandBlueNavy = Color(0xFF001E6B)    // deep navy blue
    val BlueContainerDark = Color(0xFF26334A) // dark-mode blue surface
    val BlueContainerLight = Color(0xFFDAE5F9) // light-mode blue tint

    // ── Status · green (success / connected) ─────────────────────────────────
    val Green500 = Color(0xFF2CBB67)
    /**
     * Darker than Green500 for light-mode text, while the dark-mode ink reuses Green500's exact
     * value.
     */
    val GreenInk = Color(0xFF0B7643)        // light-mode success ink
    /**
     * Same value as Green500 but a separate name, so either can change without the other.
     */
    val GreenInkDark = Color(0xFF2CBB67)    // dark-mode success ink

    // ── Status · amber (warning / in-between) ────────────────────────────────
    val Amber500 = Color(0xFFF59E0B)

    // ── Status · red (destructive / expiring) ────────────────────────────────
    val Red500 = Color(0xFFEF4444)
    val RedInk = Color(0xFFC62B2B)          // light-mode destructive ink
    /**
     * Lighter than Red500 (0xFF6557 vs 0xEF4444) for dark mode, while RedInk goes darker for light
     * mode.
     */
    val RedInkDark = Color(0xFFFF6557)      // dark-mode destructive ink

    // ── Neutral ──────────────────────────────────────────────────────────────
    val NeutralMuted = Color(0xFF9E9E9E)    // muted text / decorative tint
    val Ink = Color(0xFF111111)             // light-mode primary ink

    // ── Structural white ─────────────────────────────────────────────────────
    val White = Color(0xFFFFFFFF)

    // ── Dark surfaces ────────────────────────────────────────────────────────
    val MaterialDarkBackground = Color(0xFF000000)           // background (dark)
    val MaterialDarkSurface = Color(0xFF0F0F11)              // surface (dark)
    /**
     * Same black as MaterialDarkBackground, kept as its own name.
     */
    val MaterialDarkNavRail = Color(0xFF000000)              // nav rail (dark)
    /**
     * Dark surfaces step up from background 0x00 through 0x0F and 0x13 to 0x16 for the variant.
     */
    val MaterialDarkSurfaceContainer = Color(0xFF131315)     // surface container (dark)
    val MaterialDarkSurfaceVariant = Color(0xFF161618)       // surface variant (dark)
    val MaterialDarkControl = Color(0xFF222226)              // control (dark)
    /**
     * Outline (0x23) sits a step above the divider (0x1F), so outlines read stronger.
     */
    val MaterialDarkOutline = Color(0xFF232327)              // outline (dark)
    val MaterialDarkDivider = Color(0xFF1F1F22)              // divider (dark)
    val MaterialDarkSwitchTrack = Color(0xFF303034)          // switch track (dark)
    val MaterialDarkTextSecondary = Color(0xFF8E8E93)        // secondary text (dark)
    val MaterialDarkOnSurfaceVariant = Color(0xFF98989D)     // on surface variant (dark)

    // ── Light surfaces ───────────────────────────────────────────────────────
    val MaterialLightBackground = Color(0xFFF2F2F5)          // background (light)
    val MaterialLightSurface = Color(0xFFF9F9FB)             // surface (light)
    /**
     * Matches MaterialLightBackground exactly.
     */
    val MaterialLightNavRail = Color(0xFFF2F2F5)             // nav rail (light)
    /**
     * Sits between background 0xF2 and surface 0xF9.
     */
    val MaterialLightSurfaceContainer = Color(0xFFF6F6F8)    // surface container (light)
    /**
     * Pure white, the same value as White.
     */
    val MaterialLightSurfaceVariant = Color(0xFFFFFFFF)      // surface variant (light)
    val MaterialLightControl = Color(0xFFE6E6EB)             // control (light)
    /**
     * Outline 0xDC is darker than the 0xE4 divider, so outlines read stronger, as in dark mode.
     */
    val MaterialLightOutline = Color(0xFFDCDCE1)             // outline (light)
    val MaterialLightDivider = Color(0xFFE4E4E8)             // divider (light)
    val MaterialLightSwitchTrack = Color(0xFFD5D5DA)         // switch track (light)
    val MaterialLightTextSecondary = Color(0xFF737378)       // secondary text (light)
    val MaterialLightOnSurfaceVariant = Color(0xFF66666B)    // on surface variant (light)
}
