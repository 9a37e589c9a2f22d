/*
 * Picks the header card shown above the servers map from a HeaderPhase and animates each switch
 * between phases with AnimatedContent. Loading shows a placeholder card. Connected builds a
 * ConnectedCardState from the live connection, duration and region-change states. Free shows the
 * connect offer, wired to the slot's navigation callbacks. The State parameters are read inside
 * the content lambda rather than by the caller, and the view-model actions are remembered so the
 * card receives the same lambdas across recompositions.
 */
package com.brivofen.ui.servers

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.brivofen.data.VpnServer
import com.brivofen.ui.designsystem.AnimationConstants
import com.brivofen.ui.designsystem.fadeSpec
import com.brivofen.ui.haptics.ConnectionHaptic
import com.brivofen.ui.haptics.ConnectionHaptics
import com.brivofen.ui.main.SharedMainViewModel
import com.brivofen.ui.navigation.MapScreenSlotState
import com.brivofen.ui.servers.components.ConnectedCard
import com.brivofen.ui.servers.components.ConnectedCardState
import com.brivofen.ui.servers.components.FreeConnectionsCard
import com.brivofen.ui.servers.components.ServersLoadingCard
import com.brivofen.vpn.MultiHopTarget
import com.brivofen.vpn.VpnConnectionState

// Animated header card of the shared servers map screen; shows the content for each header phase.
@Composable
internal fun HeaderCard(
    headerPhase: HeaderPhase,
    reduced: Boolean,
    headerHorizontalPadding: Dp,
    headerColor: Color,
    fallbackServer: VpnServer?,
    connectionState: State<VpnConnectionState>,
    connectionHaptics: ConnectionHaptics,
    mainViewModel: SharedMainViewModel,
    buttonColor: Color,
    connectionDuration: State<Long>,
    isChangingRegion: State<Boolean>,
    changeFromMultiHopName: State<String?>,
    displayServer: VpnServer,
    isFastest: Boolean,
    connectAction: () -> Unit,
    slot: MapScreenSlotState,
    connectingRoute: State<MultiHopTarget?>,
) {
    // The reduced flag swaps the scale-in for a plain fade and snaps the container's size change
    // instead of animating it.
    AnimatedContent(
        targetState = headerPhase,
        transitionSpec = {
            if (reduced) {
                // The incoming card is given 180 ms and the outgoing one 120 ms, so the old card
                // is gone before the new one has fully appeared.
                fadeIn(fadeSpec(180, reduced)) togetherWith
                    fadeOut(fadeSpec(120, reduced)) using
                    // With clip = false, the cards are not clipped to the container's bounds while
                    // it animates between their sizes.
                    SizeTransform(clip = false) { from, to -> sizeSnapSpec(from, to) }
            } else {
                // Starting at 0.96 scale makes the new card grow slightly while it fades in.
                fadeIn(tween(180, easing = AnimationConstants.Easings.out)) +
                    scaleIn(initialScale = 0.96f) togetherWith
                    fadeOut(tween(120, easing = AnimationConstants.Easings.out)) using
                    SizeTransform(clip = false)
            }
        },
        label = "headerCard"
    ) { phase ->
        when (phase) {
            HeaderPhase.Loading -> ServersLoadingCard(Modifier.padding(horizontal = headerHorizontalPadding), headerColor)
            HeaderPhase.Connected -> {
                val state = connectionState.value
                // The safe cast gives null for any state other than Connected, so the multi-hop
                // fields below then rely on changeFromMultiHopName alone.
                val connectedState = state as? com.brivofen.vpn.VpnConnectionState.Connected
                // Without a fallback server, the Connected phase draws nothing.
                if (fallbackServer != null) {
                    val duration = connectionDuration.value
                    // The lambda is rebuilt only when the haptics or view model instance changes,
                    // and the haptic fires before the connection is toggled.
                    val disconnectAction = remember(connectionHaptics, mainViewModel) {
                        { connectionHaptics.perform(ConnectionHaptic.DISCONNECT_TAP); mainViewModel.toggleConnection() }
                    }
                    val changeRegionAction = remember(mainViewModel) { { mainViewModel.changeRegion() } }
                    val isChanging = isChangingRegion.value
                    // The multi-hop layout stays on while a change away from a multi-hop route is
                    // pending. For example, a single-hop Connected state with
                    // changeFromMultiHopName set still shows it.
                    val showsMultiHop = connectedState?.isMultiHop == true || changeFromMultiHopName.value != null
                    // A multi-hop Connected state supplies its own serverName, falling back to
                    // changeFromMultiHopName when that is null. Every other case uses
                    // changeFromMultiHopName directly.
                    val multiHopName = if (connectedState != null && connectedState.isMultiHop) connectedState.serverName ?: changeFromMultiHopName.value else changeFromMultiHopName.value

                    ConnectedCard(
                        ConnectedCardState(
                            fallbackServer,
                            duration,
                            disconnectAction,
                            changeRegionAction,
                            isChanging,
                            showsMultiHop,
                            multiHopName
                        ),
                        Modifier.padding(horizontal = headerHorizontalPadding),
                        headerColor,
                        buttonColor
                    )
                }
            }
            HeaderPhase.Free -> {
                Column(
                    modifier = Modifier.padding(horizontal = headerHorizontalPadding),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // connectionState and connectingRoute are read at this point, so the card
                    // updates when either changes.
                    FreeConnectionsCard(
                        displayServer = displayServer,
                        isFastest = isFastest,
                        connectionState = connectionState.value,
                        containerColor = headerColor,
                        buttonContainerColor = buttonColor,
                        onConnectClick = connectAction,
                        onOpenCountries = slot.onNavigateToCountries,
                        multiHopRoute = connectingRoute.value,
                        onOpenRoutes = slot.onNavigateToDoubleVpn,
                    )
                }
            }
        }
    }
}
