package com.brivofen.ui.designsystem

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.font.FontFamily

/** Whether the dark flavour is in effect; set by [VpnTheme], dark by default like [LocalVpnColors]. */
val LocalVpnDarkTheme: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { true }

/** The UI font family the desktop shell picked; null keeps the platform default. */
val LocalUiFontFamily: ProvidableCompositionLocal<FontFamily?> = staticCompositionLocalOf { null }

/** Whether flag emoji render as flags here; when false, flags are drawn as images. */
val LocalRendersFlagEmoji: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { true }

/**
 * The app theme: picks [VpnDarkColors] or [VpnLightColors] for [vpnColors], and gives Material 3
 * the matching colour scheme, [VpnShapes] and the [LocalUiFontFamily] typography.
 */
@Composable
fun VpnTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    val colors = if (darkTheme) VpnDarkColors else VpnLightColors
    val fontFamily = LocalUiFontFamily.current
    CompositionLocalProvider(
        LocalVpnColors provides colors,
        LocalVpnDarkTheme provides darkTheme,
    ) {
        MaterialTheme(
            colorScheme = remember(darkTheme) { colors.toColorScheme(darkTheme) },
            shapes = VpnShapes,
            typography = remember(fontFamily) { Typography().withFontFamily(fontFamily) },
            content = content,
        )
    }
}

/** Material 3 reads of the theme, for callers that style Material components directly. */
object VpnTheme {
    val colors: ColorScheme
        @Composable
        @ReadOnlyComposable
        get() = MaterialTheme.colorScheme
}

// The Material roles take the VpnColors role of the same meaning; the rest keep the Material
// defaults of the flavour.
private fun VpnColors.toColorScheme(dark: Boolean): ColorScheme =
    (if (dark) darkColorScheme() else lightColorScheme()).copy(
        primary = accent,
        onPrimary = onAccent,
        primaryContainer = accentContainer,
        onPrimaryContainer = onAccentContainer,
        background = background,
        onBackground = textPrimary,
        surface = surface,
        onSurface = textPrimary,
        surfaceVariant = surfaceVariant,
        onSurfaceVariant = textSecondary,
        surfaceContainer = if (dark) ColorPrimitives.materialDarkSurfaceContainer else ColorPrimitives.materialLightSurfaceContainer,
        outline = outline,
        outlineVariant = outlineVariant,
        error = statusError,
    )

private fun Typography.withFontFamily(family: FontFamily?): Typography = if (family == null) this else copy(
    displayLarge = displayLarge.copy(fontFamily = family),
    displayMedium = displayMedium.copy(fontFamily = family),
    displaySmall = displaySmall.copy(fontFamily = family),
    headlineLarge = headlineLarge.copy(fontFamily = family),
    headlineMedium = headlineMedium.copy(fontFamily = family),
    headlineSmall = headlineSmall.copy(fontFamily = family),
    titleLarge = titleLarge.copy(fontFamily = family),
    titleMedium = titleMedium.copy(fontFamily = family),
    titleSmall = titleSmall.copy(fontFamily = family),
    bodyLarge = bodyLarge.copy(fontFamily = family),
    bodyMedium = bodyMedium.copy(fontFamily = family),
    bodySmall = bodySmall.copy(fontFamily = family),
    labelLarge = labelLarge.copy(fontFamily = family),
    labelMedium = labelMedium.copy(fontFamily = family),
    labelSmall = labelSmall.copy(fontFamily = family),
)
