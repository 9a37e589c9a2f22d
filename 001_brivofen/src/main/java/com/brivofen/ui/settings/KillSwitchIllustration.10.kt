/*
 * Builds the mock screen content and graphics-layer settings for the kill switch illustration. The
 * vault panel shows two toggle rows whose on/off values come from `KillSwitchGuideState`. The
 * layer helpers take a `GraphicsLayerScope` and write translation, alpha and scale onto it from a
 * progress value or from the state's animated values.
 */
package com.brivofen.ui.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.brivofen.ui.designsystem.VpnColors
import com.brivofen.ui.icons.ArrowLeft01
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.kill_switch_mock_always_on
import com.brivofen.ui.resources.kill_switch_mock_block
import org.jetbrains.compose.resources.stringResource

// Mock screen pieces and their graphics-layer helpers, drawn in the kill switch
// settings illustration.

private val SWITCH_WIDTH = 42.dp
/**
 * The thumb travels the width minus the height, 42 − 24 = 18.dp, from one end to the other.
 */
private val SWITCH_HEIGHT = 24.dp

/**
 * Each row gets its own height when passed to `MockToggleRow`.
 */
private val ALWAYS_ON_ROW_HEIGHT = 14.dp
private val BLOCK_ROW_HEIGHT = 16.dp

// --- Panel 1: VPN list ----------------------------------------------------

@Composable
private fun ColumnScope.MockVpnListContent(
    colors: VpnColors,
) {
    // The group's receiver is passed explicitly as `this`.
    MockGroup {
        MockVpnListGroup(colors, this)
    }
}

// --- Panel 2: Vault screen ------------------------------------------------

// Back arrow, mirrored for right-to-left layouts.
@Composable
private fun MockVaultLeading(
    colors: VpnColors,
    rtl: Boolean,
) {
    // Setting `scaleX` to −1 mirrors the arrow horizontally without changing its size.
    Icon(
        HugeIcons.ArrowLeft01,
        null,
        Modifier.size(16.dp).graphicsLayer { scaleX = if (rtl) -1f else 1f },
        tint = colors.textPrimary,
    )
    Spacer(Modifier.width(6.dp))
}

/**
 * Two toggle rows split by a divider, reading `alwaysOn` and `block` from the state.
 */
@Composable
private fun ColumnScope.MockVaultScreenContent(
    state: KillSwitchGuideState,
    colors: VpnColors,
) {
    MockGroup {
        MockToggleRow(
            stringResource(Res.string.kill_switch_mock_always_on),
            state.alwaysOn.value,
            ALWAYS_ON_ROW_HEIGHT,
        )
        HorizontalDivider(color = colors.divider)
        MockToggleRow(
            stringResource(Res.string.kill_switch_mock_block),
            state.block.value,
            BLOCK_ROW_HEIGHT,
        )
    }
}

// --- Graphics-layer helpers -----------------------------------------------

private fun MockSwitchLayer(layer: GraphicsLayerScope, progress: Float, rtl: Boolean) {
    // Converts 18.dp to pixels and scales it by progress, so progress 0.5 gives 9.dp.
    val travel = layer.run { (SWITCH_WIDTH - SWITCH_HEIGHT).toPx() } * progress
    // The sign is negated in right-to-left layouts so the thumb moves leftward.
    layer.translationX = if (rtl) -travel else travel
}

private fun TapIndicatorLayer(layer: GraphicsLayerScope, state: KillSwitchGuideState) {
    // The same `tapScale` value goes to both axes, so the indicator grows evenly.
    layer.alpha = state.tapAlpha.value
    layer.scaleX = state.tapScale.value
    layer.scaleY = state.tapScale.value
}

private fun DonePillLayer(layer: GraphicsLayerScope, state: KillSwitchGuideState) {
    // Multiplying by `screenAlpha` makes the pill fade with the screen; done 1 and screenAlpha 0.5
    // give 0.5.
    layer.alpha = state.done.value * state.screenAlpha.value
    // Interpolates from 0.85 to 1, so done 0.5 gives 0.925.
    val s = 0.85f + (1f - 0.85f) * state.done.value
    layer.scaleX = s
    layer.scaleY = s
}
