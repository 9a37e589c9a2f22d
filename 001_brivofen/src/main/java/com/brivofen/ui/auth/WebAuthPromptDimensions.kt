/*
 * Fixed sizes, alphas and timings for the auth screens, plus colour getters that resolve from the
 * current theme's vpnColors() each time they are read.
 */
package com.brivofen.ui.auth

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.brivofen.ui.designsystem.vpnColors

private val AuthSlideTile = Color(0xFF000000)

internal val AuthButtonHeight = 48.dp

private val DotSize = 8.dp

private val ActiveDotWidth = 20.dp

private val SpinnerSize = 18.dp

private val SpinnerStrokeWidth = 2.dp

internal val OutlineBorderWidth = 1.dp

private val SlideImageHeightCompact = 180.dp

private val SlideImageHeight = 280.dp

private val ProviderGlyphSize = 18.dp

private val AuthActionsBottomInset = 24.dp

private val AuthActionsReservedHeight = 440.dp

private val SlidePaneHeightMin = 140.dp

private val SlidePaneHeightMax = 560.dp

private val SlideDotsToggleMinHeight = 48.dp

private val AuthGlowElevation = 12.dp

internal const val DISABLED_CONTAINER_ALPHA = 0.3f

internal const val DISABLED_CONTENT_ALPHA = 0.6f

/**
 * The start below needs a non-empty AuthSlides, since a size of zero makes the remainder throw
 * during initialization. For example, half the count is 1073741823; with four slides, 1073741823 %
 * 4 = 3, so the start is 1073741820, a multiple of 4.
 */
private const val INFINITE_PAGE_COUNT = Int.MAX_VALUE

// Starts the pager near its middle, aligned to the first slide.
internal val InfinitePagerStart =
    INFINITE_PAGE_COUNT / 2 - (INFINITE_PAGE_COUNT / 2) % AuthSlides.size

internal const val SLIDE_AUTO_ADVANCE_MS = 4500L

internal const val LEGAL_SEPARATOR = "\u00b7"

/**
 * Each getter is composable, so it can only be read during composition, and it returns the theme
 * colour current there.
 */
internal val AuthBackground: Color
    @Composable get() = vpnColors().background

internal val AuthTitle: Color
    @Composable get() = vpnColors().textPrimary

internal val AuthMessage: Color
    @Composable get() = vpnColors().textSecondary

internal val AuthAccent: Color
    @Composable get() = vpnColors().accent

internal val AuthAccentInk: Color
    @Composable get() = vpnColors().accentInk

internal val AuthOnAccent: Color
    @Composable get() = vpnColors().onAccent

internal val AuthDotInactive: Color
    @Composable get() = vpnColors().outline

/**
 * Uses the same outline colour as AuthDotInactive, but the two are separate values, so changing
 * one leaves the other alone.
 */
internal val AuthSecondaryBorder: Color
    @Composable get() = vpnColors().outline

internal val AuthError: Color
    @Composable get() = vpnColors().statusErrorInk

internal val AuthPanelSurface: Color
    @Composable get() = vpnColors().surface
