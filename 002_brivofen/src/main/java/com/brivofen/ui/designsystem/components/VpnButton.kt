/*
 * Draws a design-system button in one of three styles. Every style gets its height from the size
 * token, optional full width, a press-scale effect and the same unified shape. The enabled and
 * loading flags are folded into one effective enabled flag before any style is chosen. Each style
 * passes its content colour to ButtonRow, which crossfades a leading icon with a spinner and
 * shrinks a single-line label to fit. For Primary, a brush from LocalVpnPrimaryButtonBrush is
 * painted behind a transparent Button container by a background modifier.
 */
package com.brivofen.ui.designsystem.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.sp

import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.designsystem.VpnButtonHeight
import com.brivofen.ui.designsystem.VpnColors
import com.brivofen.ui.designsystem.VpnIconSize
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.fadeSpec
import com.brivofen.ui.designsystem.pressScale
import com.brivofen.ui.designsystem.resolveSubduedContainer
import com.brivofen.ui.designsystem.vpnColors

/**
 * Opt-in primary-accent brush for the Primary button container. Default null
 * (container = pure [VpnColors.accent]); set to the active gradient to tint the CTA.
 */
val LocalVpnPrimaryButtonBrush: ProvidableCompositionLocal<Brush?> = staticCompositionLocalOf { null }

/**
 * Maps each size to its height token; the when lists every enum entry, so adding a size breaks
 * compilation here until it is mapped.
 */
private fun VpnButtonSize.height(): Dp = when (this) {
    VpnButtonSize.Sm -> VpnButtonHeight.sm
    VpnButtonSize.Md -> VpnButtonHeight.md
    VpnButtonSize.Lg -> VpnButtonHeight.lg
}

/**
 * Without a brush only the enabled colours are set, and disabled colours come from ButtonDefaults.
 * With a brush the container is transparent so the gradient drawn by the modifier shows through.
 * While loading, the Button is disabled, but its disabled colours stay transparent and onAccent so
 * it still looks active. Otherwise the disabled colours fall back to the subdued background and
 * secondary text.
 */
@Composable
private fun primaryButtonColors(brush: Brush?, loading: Boolean): ButtonColors {
    val colors = vpnColors()
    return if (brush == null) {
        ButtonDefaults.buttonColors(
            containerColor = colors.accent,
            contentColor = colors.onAccent,
        )
    } else {
        ButtonDefaults.buttonColors(
            containerColor = Color.Transparent,
            contentColor = colors.onAccent,
            disabledContainerColor = if (loading) Color.Transparent else colors.actionSubduedBackground,
            disabledContentColor = if (loading) colors.onAccent else colors.textSecondary,
        )
    }
}

@Composable
fun VpnButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: VpnButtonStyle = VpnButtonStyle.Primary,
    size: VpnButtonSize = VpnButtonSize.Md,
    enabled: Boolean = true,
    fullWidth: Boolean = false,
    leadingIcon: ImageVector? = null,
    loading: Boolean = false,
    /** Keeps the button tappable while [loading] is shown. */
    clickableWhileLoading: Boolean = false,
    /** Container fill for the Subdued style, resolved against [VpnColors]. */
    subduedContainerColor: Color = Color.Unspecified,
) {
    val widthMod = if (fullWidth) Modifier.fillMaxWidth() else Modifier

    // The same source is passed to pressScale and to the Button, so the scale reacts to the
    // presses the Button itself receives; separate sources would leave the scale still.
    val interactionSource = remember { MutableInteractionSource() }
    // The caller's modifier comes first, so width, the size-token height and the 0.96 press scale
    // are applied after whatever the caller set.
    val pressedModifier = modifier
        .then(widthMod)
        .height(size.height())
        .pressScale(pressed = 0.96f, interactionSource = interactionSource)

    val shape = VpnRadius.unifiedShape

    // For example, enabled=true and loading=true give false unless clickableWhileLoading is true.
    // enabled=false always gives false.
    val effectiveEnabled = enabled && (!loading || clickableWhileLoading)

    when (style) {
        VpnButtonStyle.Primary -> {
            val colors = vpnColors()
            val gradientBrush = LocalVpnPrimaryButtonBrush.current
            // The gradient is painted only while the button is clickable or loading. A disabled
            // button that is not loading gets no brush, so the subdued disabled container from
            // primaryButtonColors shows instead.
            val containerModifier = if (gradientBrush != null && (effectiveEnabled || loading)) {
                pressedModifier.background(gradientBrush, shape)
            } else {
                pressedModifier
            }
            Button(
                onClick = onClick,
                modifier = containerModifier,
                enabled = effectiveEnabled,
                shape = shape,
                colors = primaryButtonColors(gradientBrush, loading),
                border = gradientBrush?.let {
                    // The border exists only when a brush is provided: 1dp of white at
                    // BRAND_BUTTON_BORDER_ALPHA.
                    BorderStroke(1.dp, Color.White.copy(alpha = BRAND_BUTTON_BORDER_ALPHA))
                },
                interactionSource = interactionSource,
            ) {
                // The icon and spinner are tinted with onAccent even when disabled. The label
                // takes the Button's content colour, which does change with enabled state.
                ButtonRow(
                    text = text,
                    leadingIcon = leadingIcon,
                    loading = loading,
                    contentColor = colors.onAccent,
                )
            }
        }
        // The border is built from a fixed colour, so it keeps that colour when the button is
        // disabled.
        VpnButtonStyle.Secondary -> {
            // Outlined: border and content share the onPrimaryContainer ink.
            val secondaryContentColor = MaterialTheme.colorScheme.onPrimaryContainer
            OutlinedButton(
                onClick = onClick,
                modifier = pressedModifier,
                enabled = effectiveEnabled,
                shape = shape,
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = secondaryContentColor,
                ),
                border = BorderStroke(1.dp, secondaryContentColor),
                interactionSource = interactionSource,
            ) {
                ButtonRow(text, leadingIcon, loading, secondaryContentColor)
            }
        }
        VpnButtonStyle.Subdued -> {
            val colors = vpnColors()
            // The caller's fill, Color.Unspecified by default, is passed with the palette to
            // resolveSubduedContainer. Only the enabled colours are overridden, so disabled
            // colours come from ButtonDefaults.
            val containerColor = resolveSubduedContainer(colors, subduedContainerColor)
            Button(
                onClick = onClick,
                modifier = pressedModifier,
                enabled = effectiveEnabled,
                shape = shape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = containerColor,
                    contentColor = colors.actionSubduedContent,
                ),
                interactionSource = interactionSource,
            ) {
                ButtonRow(text, leadingIcon, loading, colors.actionSubduedContent)
            }
        }
    }
}

/**
 * Alpha of the white 1dp border drawn around gradient-filled Primary buttons.
 */
private const val BRAND_BUTTON_BORDER_ALPHA = 0.16f

// Label shrink-to-fit: down to 0.65x of the label style, one line with ellipsis.
private const val LABEL_MIN_SCALE = 0.65f
/**
 * Example: a 14sp label style gives bounds of 9.1sp to 14sp, tried in 0.5sp steps.
 */
private val LABEL_SIZE_STEP = 0.5.sp

@Composable
private fun ButtonRow(
    text: String,
    leadingIcon: ImageVector?,
    loading: Boolean,
    contentColor: Color,
) {
    // Reduced motion removes the width animation and is passed to fadeSpec for the crossfade.
    val reduced = LocalReducedMotion.current
    Row(
        // Animate label width when the loading swap changes its measurement.
        modifier = if (reduced) Modifier else Modifier.animateContentSize(),
        horizontalArrangement = Arrangement.spacedBy(VpnSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The slot is composed only while loading or when there is an icon. A button without an
        // icon gains the slot when loading starts, and the width change is animated. When loading
        // ends, the slot leaves at once with no fade, and only the width animation runs.
        if (loading || leadingIcon != null) {
            // Crossfade leading icon ⇄ spinner.
            val slotSpec = remember<AnimatedContentTransitionScope<Boolean>.() -> ContentTransform>(reduced) {
                {
                    val s: FiniteAnimationSpec<Float> = fadeSpec(durationMillis = 150, reducedMotion = reduced)
                    // Both directions use the same 150ms spec, so the incoming and outgoing
                    // content fade over the same time.
                    fadeIn(s) togetherWith fadeOut(s)
                }
            }
            AnimatedContent(
                targetState = loading,
                transitionSpec = slotSpec,
                label = "leading_slot",
            ) { isLoading ->
                if (isLoading) {
                    // Sized like the icon so swapping them keeps the slot's footprint.
                    CircularProgressIndicator(
                        modifier = Modifier.size(VpnIconSize.md),
                        strokeWidth = 2.dp,
                        color = contentColor,
                    )
                } else if (leadingIcon != null) {
                    // No content description is set; the label text beside it carries the button's
                    // meaning.
                    Icon(
                        imageVector = leadingIcon,
                        contentDescription = null,
                        modifier = Modifier.size(VpnIconSize.md),
                        tint = contentColor,
                    )
                }
            }
        }
        val labelStyle = MaterialTheme.typography.labelLarge
        // weight(1f, fill = false) lets the label take the remaining row width but no more than it
        // needs. On a narrow button, auto-sizing shrinks the text first, and ellipsis cuts it once
        // the minimum size is reached.
        Text(
            text = text,
            style = labelStyle,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            autoSize = if (labelStyle.fontSize.isSpecified) {
                // The bounds are derived from the style's font size, which is why auto-sizing is
                // used only when that size is specified.
                TextAutoSize.StepBased(
                    minFontSize = labelStyle.fontSize * LABEL_MIN_SCALE,
                    maxFontSize = labelStyle.fontSize,
                    stepSize = LABEL_SIZE_STEP,
                )
            } else {
                // With no auto-size, the label keeps the style's font size and relies on ellipsis
                // alone.
                null
            },
            modifier = Modifier.weight(1f, fill = false),
        )
    }
}
