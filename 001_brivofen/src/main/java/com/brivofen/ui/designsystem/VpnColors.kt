package com.brivofen.ui.designsystem

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Semantic color roles the design system consumes. Each token exists in a
 * light and a dark flavor — see [VpnLightColors] / [VpnDarkColors]. The
 * active flavor is exposed through [LocalVpnColors].
 *
 * Field naming is role-based (not hue-based) so the same field reads
 * "the success-state color" regardless of whether the underlying light
 * green or dark green is current.
 */
data class VpnColors(
    // ── Status (network-state semantics) ────────────────────────────────
    val statusConnected: Color,
    val statusConnecting: Color,
    val statusDisconnected: Color,
    val statusError: Color,
    val statusConnectedInk: Color,
    val statusErrorInk: Color,

    // ── Brand accent ────────────────────────────────────────────────────
    /** Brand accent color. */
    val accent: Color,
    /** Accent rendered as readable text/icon on the current surface. */
    val accentInk: Color,
    /** Foreground for elements sitting on the accent color. */
    val onAccent: Color,
    /** Light accent surface used for subtle accent cards/highlights. */
    val accentContainer: Color,
    /** Readable content rendered on [accentContainer]. */
    val onAccentContainer: Color,

    // ── Surfaces ────────────────────────────────────────────────────────
    val background: Color,
    val surface: Color,
    val surfaceVariant: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val outline: Color,
    val outlineVariant: Color,
    val divider: Color,

    // ── Subdued button container ────────────────────────────────────────
    /**
     * The default subdued button background. Used as the resolved value
     * when a `containerColor` is left at `Color.Unspecified`
     * (see [resolveSubduedContainer]).
     */
    val actionSubduedBackground: Color,
    /** Label/icon contrast text on [actionSubduedBackground]. */
    val actionSubduedContent: Color,

    // ── Switch track when explicitly off ────────────────────────────────
    val switchTrackOff: Color,

    // ── Control outline ─────────────────────────────────────────────────
    /** Ring drawn around small round controls (the map's zoom buttons). */
    val controlRing: Color,

    // ── Tile rim (see [tileRim]) ────────────────────────────────────────
    /** Top edge light of a tile; fades downward. */
    val tileHighlight: Color,
    /** Bottom edge shade of a tile; fades upward. */
    val tileShade: Color,

    // ── Chrome containers ───────────────────────────────────────────────
    val navBarBackground: Color,
    val navBarInactiveIcon: Color,
    val navRailBackground: Color,
)

/**
 * The light color set.
 */
val VpnLightColors: VpnColors = VpnColors(
    statusConnected      = ColorPrimitives.green500,
    statusConnecting     = ColorPrimitives.brandBlue.copy(alpha = 0.5f),
    statusDisconnected   = ColorPrimitives.neutralMuted,
    statusError          = ColorPrimitives.red500,
    statusConnectedInk     = ColorPrimitives.greenInk,
    statusErrorInk       = ColorPrimitives.redInk,
    accent               = ColorPrimitives.brandBlue,
    accentInk            = ColorPrimitives.brandBlue,
    onAccent             = ColorPrimitives.white,
    accentContainer      = ColorPrimitives.blueContainerLight,
    onAccentContainer    = Color.Black,
    background           = ColorPrimitives.materialLightBackground,
    surface              = ColorPrimitives.materialLightSurface,
    surfaceVariant       = ColorPrimitives.materialLightSurfaceVariant,
    textPrimary          = Color.Black,
    textSecondary        = ColorPrimitives.materialLightOnSurfaceVariant,
    outline              = ColorPrimitives.materialLightOutline,
    // Softer than the default [outline] so the chrome reads as quiet
    // structure instead of a hard frame.
    outlineVariant       = ColorPrimitives.materialLightOutline.copy(alpha = 0.6f),
    divider              = ColorPrimitives.materialLightDivider,
    actionSubduedBackground = ColorPrimitives.materialLightControl,
    actionSubduedContent = Color.Black,
    switchTrackOff       = ColorPrimitives.materialLightSwitchTrack,
    controlRing          = ColorPrimitives.materialLightControlRing,
    // On the near-white light surfaces the rim is mostly the shade.
    tileHighlight        = Color.White.copy(alpha = 0.7f),
    tileShade            = Color.Black.copy(alpha = 0.06f),
    navBarBackground     = ColorPrimitives.materialLightSurface,
    navBarInactiveIcon   = ColorPrimitives.materialLightTextSecondary,
    navRailBackground    = ColorPrimitives.materialLightNavRail,
)

/**
 * Resolve an [Color.Unspecified] `containerColor` to the subdued default.
 * Custom callers passing a real color pass through unchanged.
 */
fun VpnColors.resolveSubduedContainer(container: Color): Color =
    if (container == Color.Unspecified) actionSubduedBackground else container

/**
 * The dark color set. Field-to-source mapping is identical to
 * [VpnLightColors]; the surface family flips to the dark scheme.
 */
val VpnDarkColors: VpnColors = VpnColors(
    statusConnected      = ColorPrimitives.green500,
    statusConnecting     = ColorPrimitives.brandBlueDark.copy(alpha = 0.5f),
    statusDisconnected   = ColorPrimitives.neutralMuted,
    statusError          = ColorPrimitives.red500,
    statusConnectedInk   = ColorPrimitives.greenInkDark,
    statusErrorInk       = ColorPrimitives.redInkDark,
    accent               = ColorPrimitives.brandBlueDark,
    accentInk            = ColorPrimitives.brandBlueInkDark,
    onAccent             = ColorPrimitives.white,
    accentContainer      = ColorPrimitives.blueContainerDark,
    onAccentContainer    = Color.White,
    background           = ColorPrimitives.materialDarkBackground,
    surface              = ColorPrimitives.materialDarkSurface,
    surfaceVariant       = ColorPrimitives.materialDarkSurfaceVariant,
    textPrimary          = Color.White,
    textSecondary        = ColorPrimitives.materialDarkOnSurfaceVariant,
    outline              = ColorPrimitives.materialDarkOutline,
    // Match LIGHT mode: softened structural lines so the chrome stays
    // subtle and the filled controls stay the focal points.
    outlineVariant       = ColorPrimitives.materialDarkOutline.copy(alpha = 0.6f),
    divider              = ColorPrimitives.materialDarkDivider,
    actionSubduedBackground = ColorPrimitives.materialDarkControl,
    actionSubduedContent = Color.White,
    switchTrackOff       = ColorPrimitives.materialDarkSwitchTrack,
    controlRing          = ColorPrimitives.materialDarkControlRing,
    // On the near-black dark surfaces the rim is mostly the highlight.
    tileHighlight        = Color.White.copy(alpha = 0.08f),
    tileShade            = Color.Black.copy(alpha = 0.4f),
    navBarBackground     = ColorPrimitives.materialDarkSurface,
    navBarInactiveIcon   = ColorPrimitives.materialDarkTextSecondary,
    navRailBackground    = ColorPrimitives.materialDarkNavRail,
)

/**
 * The active [VpnColors] flavor. Defaults to dark.
 */
val LocalVpnColors: ProvidableCompositionLocal<VpnColors> = compositionLocalOf { VpnDarkColors }

/** The [VpnColors] in effect here, as set by [VpnTheme]. */
@Composable
@ReadOnlyComposable
fun vpnColors(): VpnColors = LocalVpnColors.current
