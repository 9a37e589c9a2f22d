/*
 * Provides a Material3 switch colored from the app's vpnColors palette and drawn smaller than the
 * default size. vpnSwitchColors maps the palette onto the checked, unchecked and disabled states,
 * dimming the disabled tracks and the disabled unchecked thumb and keeping every border
 * transparent. VpnSwitch adds the scale to the caller's modifier and passes those colors to the
 * Material3 switch.
 */
package com.brivofen.ui.components

import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import com.brivofen.ui.designsystem.vpnColors

/**
 * Opacity for the dimmed disabled colors: 0.5 draws the accent track at half strength. The
 * disabled checked thumb is not dimmed and keeps the full onAccent color.
 */
private const val DISABLED_SWITCH_ALPHA = 0.5f

// Scale applied to the Material3 switch.
private const val SWITCH_SCALE = 0.8f

/** Theme-aware colors for [VpnSwitch]. */
@Composable
public fun vpnSwitchColors(): SwitchColors =
    vpnColors().let { colors ->
        SwitchDefaults.colors(
            checkedThumbColor = colors.onAccent,
            checkedTrackColor = colors.accent,
            uncheckedThumbColor = colors.textPrimary,
            uncheckedTrackColor = colors.switchTrackOff,
            uncheckedBorderColor = Color.Transparent,
            disabledCheckedThumbColor = colors.onAccent,
            disabledCheckedTrackColor = colors.accent.copy(alpha = DISABLED_SWITCH_ALPHA),
            disabledCheckedBorderColor = Color.Transparent,
            disabledUncheckedThumbColor = colors.textPrimary.copy(alpha = DISABLED_SWITCH_ALPHA),
            disabledUncheckedTrackColor = colors.switchTrackOff.copy(alpha = DISABLED_SWITCH_ALPHA),
            disabledUncheckedBorderColor = Color.Transparent,
        )
    }

/** Theme-aware Material3 switch. */
@Composable
public fun VpnSwitch(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // The scale is added after the caller's modifier and only changes drawing, so the switch shows
    // at 80% while layout still reserves its unscaled size.
    val switchModifier =
        modifier
            .scale(SWITCH_SCALE)

    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        modifier = switchModifier,
        // Non-null thumb content keeps the thumb at full size in both states.
        thumbContent = {},
        enabled = enabled,
        colors = vpnSwitchColors(),
    )
}
