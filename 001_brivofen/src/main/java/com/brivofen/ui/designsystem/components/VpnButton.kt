/*
 * Renders a themed Compose button in one of three styles, choosing Material OutlinedButton or
 * Button and their colors by style while every style shares the same sizing, press scale and
 * enabled rule. VpnButton builds one modifier chain and one interaction source, then each style
 * branch hands both to its Material button and fills it with ButtonRow. ButtonRow fades between a
 * spinner and the leading icon, and keeps the label to one ellipsized line. The Primary branch
 * reads LocalVpnPrimaryButtonBrush to choose between an accent fill and a brush background with a
 * translucent border, and primaryButtonColors supplies the matching container colors.
 */
package com.brivofen.ui.designsystem.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateContentSize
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
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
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
import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.designsystem.VpnButtonHeight
import com.brivofen.ui.designsystem.VpnIconSize
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.fadeSpec
import com.brivofen.ui.designsystem.pressScale
import com.brivofen.ui.designsystem.resolveSubduedContainer
import com.brivofen.ui.designsystem.vpnColors

/**
 * Optional brush painted behind [VpnButtonStyle.Primary] buttons. When set, the button uses a
 * transparent container and a 1dp translucent white border; when null, it is filled with `accent`.
 */
val LocalVpnPrimaryButtonBrush: ProvidableCompositionLocal<Brush?> = staticCompositionLocalOf<Brush?> { null }

/**
 * The when is used as an expression with no else branch, so any new VpnButtonSize entry will not
 * compile until it gets a height here.
 */
private fun VpnButtonSize.height(): Dp =
    when (this) {
        VpnButtonSize.Sm -> VpnButtonHeight.sm
        VpnButtonSize.Md -> VpnButtonHeight.md
        VpnButtonSize.Lg -> VpnButtonHeight.lg
    }

/**
 * Design-system button.
 *
 * - [VpnButtonStyle.Primary]: filled with `accent`, or painted with [LocalVpnPrimaryButtonBrush] and a 1dp border when one is provided.
 * - [VpnButtonStyle.Secondary]: outlined button with a 1dp `onPrimaryContainer` outline.
 * - [VpnButtonStyle.Subdued]: container from [resolveSubduedContainer] using [subduedContainerColor].
 *
 * While [loading], the button is disabled unless [clickableWhileLoading] is set, and the leading slot shows a spinner.
 */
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
    clickableWhileLoading: Boolean = false,
    subduedContainerColor: Color = Color.Unspecified,
) {
    // Without fullWidth, the width follows the content.
    val widthMod = if (fullWidth) Modifier.fillMaxWidth() else Modifier
    // The same remembered source goes to pressScale and to the Material button, so the scale
    // effect sees the presses that the button itself emits.
    val interactionSource = remember { MutableInteractionSource() }
    // The caller's modifier comes first, then width, the fixed height for the size, and a press
    // scale down to 0.96.
    val finalModifier =
        modifier
            .then(widthMod)
            .height(size.height())
            .pressScale(0.96f, interactionSource)
    val shape = VpnRadius.unifiedShape
    // For example, enabled=true with loading=true gives false, unless clickableWhileLoading is
    // true, which gives true. With enabled=false the result is always false.
    val actuallyEnabled = enabled && (!loading || clickableWhileLoading)

    when (style) {
        VpnButtonStyle.Secondary -> {
            // One color drives the text, the 1dp border and the icon or spinner tint, so all three
            // match.
            val accentInk = MaterialTheme.colorScheme.onPrimaryContainer
            OutlinedButton(
                onClick = onClick,
                modifier = finalModifier,
                enabled = actuallyEnabled,
                shape = shape,
                colors =
                    ButtonDefaults.outlinedButtonColors(
                        contentColor = accentInk,
                    ),
                border = BorderStroke(1.dp, accentInk),
                interactionSource = interactionSource,
            ) {
                ButtonRow(
                    text = text,
                    leadingIcon = leadingIcon,
                    loading = loading,
                    iconTint = accentInk,
                )
            }
        }
        VpnButtonStyle.Subdued -> {
            val tokens = vpnColors()
            // The caller's subduedContainerColor, Color.Unspecified by default, is passed through
            // as is; resolveSubduedContainer decides the final container color.
            val tone =
                resolveSubduedContainer(
                    tokens,
                    subduedContainerColor,
                )
            Button(
                onClick = onClick,
                modifier = finalModifier,
                enabled = actuallyEnabled,
                shape = shape,
                colors =
                    ButtonDefaults.buttonColors(
                        containerColor = tone,
                        contentColor = tokens.actionSubduedContent,
                    ),
                interactionSource = interactionSource,
            ) {
                ButtonRow(
                    text = text,
                    leadingIcon = leadingIcon,
                    loading = loading,
                    iconTint = tokens.actionSubduedContent,
                )
            }
        }
        VpnButtonStyle.Primary -> {
            val tokens = vpnColors()
            // A null brush selects the plain accent-filled button.
            val primaryBrush = LocalVpnPrimaryButtonBrush.current
            // The brush is skipped only for a button that is disabled and not loading. For
            // enabled=true, loading=true and clickableWhileLoading=false, the button is disabled,
            // but the brush is still painted behind it so the loading state keeps its brand look.
            val brushModifier =
                if (primaryBrush != null && (actuallyEnabled || loading)) {
                    finalModifier.background(brush = primaryBrush, shape = shape)
                } else {
                    finalModifier
                }
            Button(
                onClick = onClick,
                modifier = brushModifier,
                enabled = actuallyEnabled,
                shape = shape,
                colors = primaryButtonColors(brush = primaryBrush, loading = loading),
                border =
                    if (primaryBrush != null) {
                        // A white border at BRAND_BUTTON_BORDER_ALPHA outlines the brush-painted
                        // button, even when it is disabled.
                        BorderStroke(1.dp, Color.White.copy(alpha = BRAND_BUTTON_BORDER_ALPHA))
                    } else {
                        null
                    },
                interactionSource = interactionSource,
            ) {
                ButtonRow(
                    text = text,
                    leadingIcon = leadingIcon,
                    loading = loading,
                    iconTint = tokens.onAccent,
                )
            }
        }
    }
}

/**
 * With a brush, the container is transparent so the background brush shows through. While loading,
 * the disabled colors repeat the enabled ones, so a disabled loading button looks unchanged. When
 * it is disabled and not loading, it falls back to the subdued background and secondary text.
 * Without a brush, only the enabled colors are set, and the disabled colors come from
 * ButtonDefaults.
 */
@Composable
private fun primaryButtonColors(
    brush: Brush?,
    loading: Boolean,
): ButtonColors = run {
    val tokens = vpnColors()
    if (brush != null) {
        ButtonDefaults.buttonColors(
            containerColor = Color.Transparent,
            contentColor = tokens.onAccent,
            disabledContainerColor = if (loading) Color.Transparent else tokens.actionSubduedBackground,
            disabledContentColor = if (loading) tokens.onAccent else tokens.textSecondary,
        )
    } else {
        ButtonDefaults.buttonColors(
            containerColor = tokens.accent,
            contentColor = tokens.onAccent,
        )
    }
}

@Composable
private fun ButtonRow(
    text: String,
    leadingIcon: ImageVector?,
    loading: Boolean,
    iconTint: Color,
) {
    // Reduced motion removes the size animation here and is also passed to fadeSpec for the slot
    // crossfade.
    val reduced = LocalReducedMotion.current
    Row(
        modifier =
            if (reduced) {
                Modifier
            } else {
                Modifier.animateContentSize()
            },
        horizontalArrangement = Arrangement.spacedBy(VpnSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The slot is composed only when there is an icon or a spinner. If loading turns off and
        // there is no icon, the whole slot leaves at once, with no fade-out.
        if (leadingIcon != null || loading) {
            // The content is keyed on loading, so only a change in that flag triggers the
            // 150-duration fade between spinner and icon.
            AnimatedContent(
                targetState = loading,
                transitionSpec = {
                    val slowSpec = fadeSpec(150, reduced)
                    (fadeIn(slowSpec) togetherWith fadeOut(slowSpec))
                },
                label = "leading_slot",
            ) { isLoading ->
                if (isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(VpnIconSize.md),
                        strokeWidth = 2.dp,
                        color = iconTint,
                    )
                } else if (leadingIcon != null) {
                    Icon(
                        imageVector = leadingIcon,
                        contentDescription = null,
                        modifier = Modifier.size(VpnIconSize.md),
                        tint = iconTint,
                    )
                }
            }
        }
        // weight with fill=false lets the label shrink to leave room for the leading slot and
        // ellipsize on one line, without stretching a short label across the row.
        Text(
            text = text,
            modifier = Modifier.weight(1f, fill = false),
            style = MaterialTheme.typography.labelLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * This alpha is used only by the white border of the brush-painted Primary button.
 */
private const val BRAND_BUTTON_BORDER_ALPHA = 0.16f
