/*
 * Renders the app's one button in three variants, all sharing a single modifier chain (caller
 * modifier, optional full width, fixed height from the size token, press scaling) and one
 * interaction source, so the press effect follows the Button's own presses. Shape, brush and glow
 * come from composition locals read during composition, so a provider higher in the tree restyles
 * every button below it. The Primary branch layers a glow and a brush background under a Button
 * whose container is made transparent by primaryButtonColors. Every variant hands its content
 * color to ButtonRow, which crossfades the icon and the spinner and shrinks long labels.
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.sp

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
 * The shared button surface. Height comes from [VpnButtonSize] via [VpnButtonHeight],
 * the variant from [VpnButtonStyle] and the shape from [LocalVpnButtonShape].
 *
 * - [VpnButtonStyle.Primary] — brush fill from [LocalVpnPrimaryButtonBrush], with a flat
 *   accent fill when no brush is provided.
 * - [VpnButtonStyle.Secondary] — accent outline.
 * - [VpnButtonStyle.Subdued] — quiet inset fill.
 *
 * Long labels auto-size down and then ellipsize.
 */

/**
 * Overrides the primary gradient for the current subtree. When null, the Primary
 * style falls back to a flat accent fill.
 */
val LocalVpnPrimaryButtonBrush = staticCompositionLocalOf<Brush?> { null }

/**
 * Overrides the button shape for the current subtree; defaults to
 * [VpnRadius.unifiedShape].
 */
val LocalVpnButtonShape = staticCompositionLocalOf<Shape> { VpnRadius.unifiedShape }

/**
 * Glow color drawn behind the Primary button. Null means no glow. The glow is
 * skipped when the button is not clickable.
 */
val LocalVpnPrimaryButtonGlow = staticCompositionLocalOf<Color?> { null }

/**
 * Blur radius and downward offset of the Primary glow: the shadow is drawn 6dp below the button,
 * so it reads as light falling beneath it.
 */
private val PRIMARY_GLOW_RADIUS = 20.dp
private val PRIMARY_GLOW_OFFSET = DpOffset(0.dp, 6.dp)

/**
 * Hairline highlight stroked on a gradient-filled button.
 */
private const val BRAND_BUTTON_BORDER_ALPHA = 0.16f

/** Label auto-size floor (as a fraction of the style font size) and step, so a long label
 *  shrinks toward a legible floor before it ellipsis-clips. */
private const val LABEL_MIN_SCALE = 0.65f
/**
 * For a 14sp label style the floor is 14 × 0.65 = 9.1sp, and sizes 14, 13.5, 13 and so on are
 * tried in turn until the label fits or the floor is reached.
 */
private val LABEL_SIZE_STEP = 0.5.sp

/**
 * Maps each size token to its fixed height; the when is exhaustive, so a new VpnButtonSize will
 * not compile until it gets a branch here.
 */
private fun VpnButtonSize.height(): Dp = when (this) {
    VpnButtonSize.Sm -> VpnButtonHeight.sm
    VpnButtonSize.Md -> VpnButtonHeight.md
    VpnButtonSize.Lg -> VpnButtonHeight.lg
}

/**
 * Builds the modifier and the click gate once, then branches on style; in every branch onClick is
 * forwarded unchanged and the Button's enabled flag decides whether it fires.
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
    // [loading] swaps the leading icon for a spinner and disables the click. A caller may
    // instead keep a live click while showing the spinner.
    clickableWhileLoading: Boolean = false,
    // Subdued-only container override — [Color.Unspecified] keeps the generic inset.
    subduedContainerColor: Color = Color.Unspecified,
) {
    // Width and height are added after the caller's modifier, so every variant gets the same fixed
    // height for its size.
    val widthMod = if (fullWidth) Modifier.fillMaxWidth() else Modifier
    // Hoisted so pressScale shares the Button's own interaction source.
    val pressInteractionSource = remember { MutableInteractionSource() }
    // This chain is reused by all three variants, and the Primary branch builds its glow and brush
    // on top of it.
    val interactableModifier = modifier
        .then(widthMod)
        .height(size.height())
        // scale-on-press with a 0.96 factor.
        .pressScale(0.96f, pressInteractionSource)

    // Read once and reused for the button outline, the glow and the brush background, so all three
    // keep the same corners.
    val mergedShape = LocalVpnButtonShape.current

    // honor the disabled AND the loading short-circuit — unless the caller
    // opted into a live click during loading ([clickableWhileLoading]).
    val clickEnabled = enabled && (!loading || clickableWhileLoading)

    // Click gate examples: enabled with loading false gives true; enabled with loading true gives
    // false unless clickableWhileLoading is set; enabled false always gives false, so the Button
    // draws its disabled colors.
    when (style) {
        // Secondary — accent outline on transparent.
        VpnButtonStyle.Secondary -> {
            // One accent color drives the label, the border and the icon or spinner tint, so the
            // outline and the content always match.
            val accent = MaterialTheme.colorScheme.onPrimaryContainer
            val outlineColors = ButtonDefaults.outlinedButtonColors(
                contentColor = accent,
            )
            // The border is fixed at the accent color, so it stays the same when clickEnabled is
            // false; only the content color moves to the outlined disabled default.
            OutlinedButton(
                onClick = onClick,
                modifier = interactableModifier,
                enabled = clickEnabled,
                shape = mergedShape,
                colors = outlineColors,
                border = BorderStroke(1.dp, accent),
                interactionSource = pressInteractionSource,
            ) {
                ButtonRow(text, leadingIcon, loading, accent)
            }
        }

        // Subdued — the quiet inset fill, optionally tinted by [subduedContainerColor].
        VpnButtonStyle.Subdued -> {
            val colors = vpnColors()
            val container = colors.resolveSubduedContainer(subduedContainerColor)
            // Only the enabled colors are set, so while loading or disabled this variant shows the
            // ButtonDefaults disabled colors.
            Button(
                onClick = onClick,
                modifier = interactableModifier,
                enabled = clickEnabled,
                shape = mergedShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = container,
                    contentColor = colors.actionSubduedContent,
                ),
                interactionSource = pressInteractionSource,
            ) {
                // The tint is the same color as contentColor, passed explicitly so the spinner and
                // icon match the label.
                ButtonRow(text, leadingIcon, loading, colors.actionSubduedContent)
            }
        }

        // Primary — brush fill when LocalVpnPrimaryButtonBrush is set, otherwise a flat
        // accent fill (see [primaryButtonColors]).
        VpnButtonStyle.Primary -> {
            val colors = vpnColors()
            val brush = LocalVpnPrimaryButtonBrush.current
            val glow = LocalVpnPrimaryButtonGlow.current
            // Drop-shadow glow behind the button; skipped when the click is disabled.
            val glowModifier = if (glow != null && clickEnabled) {
                interactableModifier.dropShadow(
                    shape = mergedShape,
                    shadow = Shadow(
                        radius = PRIMARY_GLOW_RADIUS,
                        color = glow,
                        offset = PRIMARY_GLOW_OFFSET,
                    ),
                )
            } else interactableModifier
            // Paint the brush behind the Button. `loading` joins the gate so the themed fill
            // stays shown while the spinner runs.
            val backgroundModifier = if (brush != null && (clickEnabled || loading)) {
                // Painted under the Button's transparent container. For example, enabled and
                // loading gives clickEnabled false, yet the brush stays; disabled and not loading
                // drops it, so the subdued disabled container shows instead.
                glowModifier.background(brush, mergedShape)
            } else glowModifier
            // Loading is passed separately because clickEnabled alone cannot tell a loading button
            // from a disabled one.
            val primaryColors = primaryButtonColors(brush, loading)
            // Themed Primary gets a 1dp white hairline highlight; flat fill is bare.
            val primaryBorder = if (brush != null) {
                // A white stroke at 16% opacity, drawn only over the brush fill.
                BorderStroke(1.dp, Color.White.copy(alpha = BRAND_BUTTON_BORDER_ALPHA))
            } else null
            Button(
                onClick = onClick,
                modifier = backgroundModifier,
                enabled = clickEnabled,
                shape = mergedShape,
                colors = primaryColors,
                border = primaryBorder,
                interactionSource = pressInteractionSource,
            ) {
                // With a brush, content stays onAccent while loading, because the disabled content
                // color is also onAccent in that case; disabled and not loading, it follows the
                // textSecondary disabled content color.
                ButtonRow(
                    text,
                    leadingIcon,
                    loading,
                    if (brush != null && !clickEnabled && !loading) colors.textSecondary else colors.onAccent,
                )
            }
        }
    }
}

/** The full-width [VpnButtonStyle.Primary] button that closes a sheet or dialog's action stack. */
@Composable
fun VpnPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    VpnButton(text = text, onClick = onClick, modifier = modifier, fullWidth = true)
}

// pre-resolve button colors.
// When [brush] is non-null the caller paints the brush itself (transparent container). When null
// falls back to a flat accent fill.
@Composable
private fun primaryButtonColors(
    brush: Brush?,
    // Loading keeps the themed fill and onAccent content visible while disabled;
    // otherwise the disabled state uses the subdued fill.
    loading: Boolean,
): ButtonColors {
    // The brush path makes the container transparent so the background modifier painted by the
    // caller shows through. The flat path sets only the enabled colors, so a disabled flat button
    // uses the ButtonDefaults disabled colors.
    val colors = vpnColors()
    return if (brush != null) {
        ButtonDefaults.buttonColors(
            containerColor = Color.Transparent,
            contentColor = colors.onAccent,
            disabledContainerColor = when {
                // Transparent while loading keeps the brush visible; otherwise the subdued
                // background fills the space the brush leaves when it is dropped.
                loading -> Color.Transparent
                else -> colors.actionSubduedBackground
            },
            disabledContentColor = when {
                loading -> colors.onAccent
                else -> colors.textSecondary
            },
        )
    } else {
        ButtonDefaults.buttonColors(
            containerColor = colors.accent,
            contentColor = colors.onAccent,
        )
    }
}

/**
 * Lays out the optional leading slot and a single-line label. The leading slot is present only
 * when there is an icon or a spinner to show.
 */
@Composable
private fun ButtonRow(
    text: String,
    leadingIcon: ImageVector?,
    loading: Boolean,
    // The leading-slot color. It comes from the caller (the variant's content color),
    // never the `Icon` default from LocalContentColor.
    iconTint: Color,
) {
    // Read once and used for both the row resize and the crossfade timing, so one setting governs
    // both animations.
    val reducedMotion = LocalReducedMotion.current
    // Animates size changes when the label or the leading slot changes. Reduced-motion: snap.
    Row(
        modifier = if (reducedMotion) Modifier else Modifier.animateContentSize(),
        horizontalArrangement = Arrangement.spacedBy(VpnSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The leading slot hosts either the icon or, while [loading], a spinner, both at
        // [VpnIconSize.md]. The icon<->spinner swap crossfades.
        if (leadingIcon != null || loading) {
            // Keyed on loading only. With no icon, the not-loading state renders nothing, so
            // ending a load fades the spinner into an empty slot before the surrounding if removes
            // the slot.
            AnimatedContent(
                targetState = loading,
                transitionSpec = {
                    val swap = fadeSpec<Float>(150, reducedMotion)
                    fadeIn(swap) togetherWith fadeOut(swap)
                },
                label = "leading_slot",
            ) { isLoading ->
                if (isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(VpnIconSize.md),
                        color = iconTint,
                        strokeWidth = 2.dp,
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
        // The label style comes from the theme, so the auto-size bounds are scaled from whatever
        // font size the theme sets.
        val labelStyle = MaterialTheme.typography.labelLarge
        val baseSize = labelStyle.fontSize
        // Auto-size the label down from its native size toward a floor before ellipsis-clipping;
        // the ellipsis is the last-resort guard.
        val autoSize = if (baseSize.isSpecified) {
            TextAutoSize.StepBased(
                minFontSize = baseSize * LABEL_MIN_SCALE,
                maxFontSize = baseSize,
                stepSize = LABEL_SIZE_STEP,
            )
        } else {
            // An unspecified base size cannot be scaled, so the label keeps the style's size and
            // relies on the ellipsis alone.
            null
        }
        // A weight with fill false lets the label take only the width left after the leading slot,
        // shrinking or ellipsizing instead of pushing the icon out.
        Text(
            text = text,
            modifier = Modifier.weight(1f, fill = false),
            autoSize = autoSize,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = labelStyle,
        )
    }
}
