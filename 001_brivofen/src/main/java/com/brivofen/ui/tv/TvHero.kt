/*
 * Renders the TV home hero card: a rounded map surface with a status glow, a status block at the
 * bottom-left and, during Connecting, Connected or Disconnecting, a stop-session button at the
 * bottom-right. TvHero tracks whether that button has focus and passes this to
 * rememberFocusSafeState, which picks the TvHeroState that is drawn. When the focused button would
 * become unfocusable, the previous state stays on screen until focus has been sent to the fallback
 * requester. This keeps focus from being left on a disabled or removed button.
 */
package com.brivofen.ui.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.components.VpnButton
import com.brivofen.ui.designsystem.components.VpnButtonSize
import com.brivofen.ui.designsystem.components.VpnButtonStyle
import com.brivofen.ui.designsystem.tvFocusRing
import com.brivofen.ui.designsystem.requestFocusWithRetry
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.servers.MapCardStatusBlock
import com.brivofen.ui.servers.MapStatusGlow
import com.brivofen.ui.servers.components.resolveConnectButtonText
import com.brivofen.vpn.VpnConnectionState

/**
 * True for Connecting, Connected and Disconnecting; every other connection state hides the button.
 */
private fun showsSessionButton(state: TvHeroState): Boolean =
    state.connectionState is VpnConnectionState.Connecting ||
        state.connectionState is VpnConnectionState.Connected ||
        state.connectionState is VpnConnectionState.Disconnecting

/**
 * Disconnecting still shows the button but disabled, so only Connecting and Connected count as
 * focusable.
 */
private fun sessionButtonFocusable(state: TvHeroState): Boolean = when {
    !showsSessionButton(state) -> false
    state.connectionState is VpnConnectionState.Disconnecting -> false
    else -> true
}

private val MapCardShape = RoundedCornerShape(VpnRadius.mapSurface)

@Composable
fun TvHero(
    state: TvHeroState,
    onStopSession: () -> Unit,
    focusFallback: FocusRequester,
    map: @Composable (Modifier) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Set by the button's onFocusChanged; rememberFocusSafeState uses it to decide whether to keep
    // the old state.
    var buttonFocused by remember { mutableStateOf(false) }
    // Everything below draws from shown, not state, so the glow, status block and button switch
    // together when a hold ends.
    val shown = rememberFocusSafeState(state, buttonFocused, focusFallback)
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(TvHomeConstants.HeroMapHeight),
        contentAlignment = Alignment.TopStart,
    ) {
        // Backdrop painted beneath the map in the same clipped shape.
        Box(
            modifier = Modifier
                .matchParentSize()
                .clip(MapCardShape)
                .background(vpnColors().surfaceVariant),
        )
        map(
            Modifier
                .matchParentSize()
                .clip(MapCardShape),
        )
        MapStatusGlow(
            shown.connectionState,
            { 0f },
            { 0f },
            true,
            0.dp,
            modifier = Modifier.matchParentSize(),
        )
        MapCardStatusBlock(
            connectionState = shown.connectionState,
            status = shown.status,
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(VpnSpacing.lg),
        )
        if (showsSessionButton(shown)) {
            TvSessionButton(
                connectionState = shown.connectionState,
                onClick = onStopSession,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(VpnSpacing.lg)
                    .onFocusChanged { focusState -> buttonFocused = focusState.hasFocus },
            )
        }
    }
    // Cleared after each composition in which the button is not shown, so a stale true cannot
    // start a hold on a later transition.
    SideEffect {
        if (!showsSessionButton(shown)) {
            buttonFocused = false
        }
    }
}

/**
 * Keeps showing the last state while the focused session button would stop being focusable,
 * then moves focus to [fallback] and settles on the new state.
 */
@Composable
private fun rememberFocusSafeState(
    state: TvHeroState,
    buttonFocused: Boolean,
    fallback: FocusRequester,
): TvHeroState {
    // Example: with the button focused, a change from Connected to Disconnecting gives focusable
    // false while settledFocusable is still true. That makes holding true, so Connected keeps
    // being shown.
    val focusable = sessionButtonFocusable(state)
    // Written only inside the LaunchedEffect, after any focus request, so it trails focusable by
    // one effect run; that delay is the hold window.
    val settledFocusable = remember { mutableStateOf(focusable) }
    // Updated in SideEffect only after compositions that are not holding, so it keeps the last
    // state actually displayed.
    val lastShown = remember { ShownState(state) }
    val holding = settledFocusable.value && !focusable && buttonFocused
    val shown = if (holding) lastShown.value else state
    SideEffect {
        if (!holding) lastShown.value = state
    }
    // Restarts whenever focusable flips. Focus is requested before settledFocusable is updated;
    // either that update or the button losing focus ends the hold.
    LaunchedEffect(focusable) {
        if (settledFocusable.value && !focusable && buttonFocused) {
            fallback.requestFocusWithRetry()
        }
        settledFocusable.value = focusable
    }
    return shown
}

@Composable
private fun TvSessionButton(
    connectionState: VpnConnectionState,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Connecting shows a spinner but stays clickable so the session can be stopped; Disconnecting
    // is both loading and disabled.
    val isConnecting = connectionState is VpnConnectionState.Connecting
    val isDisconnecting = connectionState is VpnConnectionState.Disconnecting
    VpnButton(
        text = resolveConnectButtonText(connectionState),
        onClick = onClick,
        modifier = modifier
            .width(TvHomeConstants.HeroButtonWidth)
            .tvFocusRing(shape = VpnRadius.unifiedShape),
        style = VpnButtonStyle.Subdued,
        size = VpnButtonSize.Md,
        enabled = !isDisconnecting,
        loading = isConnecting || isDisconnecting,
    )
}
