package com.brivofen.ui.servers

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Dp
import com.brivofen.data.VpnServer
import com.brivofen.ui.main.SharedMainViewModel
import com.brivofen.ui.map.MapHitTester
import com.brivofen.ui.navigation.MapScreenSlotState
import com.brivofen.ui.servers.components.ConnectedCard
import com.brivofen.ui.servers.components.ConnectedCardState
import com.brivofen.ui.servers.components.FreeConnectionsCard
import com.brivofen.ui.servers.components.ServersLoadingCard
import com.brivofen.vpn.VpnConnectionState

// This file holds one section of the SharedServersMapScreen code: the header card with its
// per-phase content, the morph translation, the callout offset, and the placement helper.
// The members below are declared in other sections and are only used here:
//   private fun connectionStateValue(connectionState: State<VpnConnectionState>): VpnConnectionState
//   private fun isChangingRegionValue(isChangingRegion: State<Boolean>): Boolean
//   private fun connectingRouteValue(connectingRoute: State<MultiHopTarget>): MultiHopTarget
//   private fun connectionDurationValue(connectionDuration: State<Long>): Long
//   private fun headerCardAnimation(reduced: Boolean, transitionScope: AnimatedContentTransitionScope<HeaderPhase>): ContentTransform

/**
 * The header card content for one [phase]: a loading card, the connected card, or the
 * free-connections card.
 */
@Composable
private fun headerCardContent(
    headerHorizontalPadding: Dp,
    headerColor: Color,
    fallbackServer: VpnServer?,
    connectionState: State<VpnConnectionState>,
    mainViewModel: SharedMainViewModel,
    buttonColor: Color,
    connectionDuration: State<Long>,
    isChangingRegion: State<Boolean>,
    changeFromMultiHopName: State<String?>,
    displayServer: VpnServer,
    isFastest: Boolean,
    connectAction: () -> Unit,
    slot: MapScreenSlotState,
    connectingRoute: State<MultiHopTarget>,
    animatedContent: AnimatedContentScope,
    phase: HeaderPhase
) {
    // Dispatches on the phase that AnimatedContent hands to this content, not the latest header
    // phase, so outgoing and incoming cards each keep their own branch during a transition.
    when (phase) {
        HeaderPhase.Loading -> {
            ServersLoadingCard(
                modifier = Modifier.padding(horizontal = headerHorizontalPadding),
                cardColor = headerColor
            )
        }

        HeaderPhase.Connected -> {
            // When the state is no longer Connected, for example while this phase animates out, cs
            // is null and the multi-hop fields fall back to changeFromMultiHopName.
            val cs = connectionStateValue(connectionState) as? VpnConnectionState.Connected
            // A null fallbackServer leaves the Connected phase empty instead of showing a card
            // without a server.
            fallbackServer?.let { server ->
                ConnectedCard(
                    state = ConnectedCardState(
                        server = server,
                        duration = connectionDurationValue(connectionDuration),
                        onDisconnect = remember(mainViewModel) { { mainViewModel.toggleConnection() } },
                        onChangeRegion = remember(mainViewModel) { { mainViewModel.changeRegion() } },
                        isChangingRegion = isChangingRegionValue(isChangingRegion),
                        isMultiHop = cs?.isMultiHop == true || changeFromMultiHopName.value != null,
                        firstHopName = cs?.takeIf { it.isMultiHop }?.serverName ?: changeFromMultiHopName.value,
                    ),
                    modifier = Modifier.padding(horizontal = headerHorizontalPadding),
                    cardColor = headerColor,
                    protectedColor = buttonColor,
                )
            }
        }

        // The Column carries the horizontal padding, so the card itself gets none and sits
        // top-start.
        HeaderPhase.Free -> {
            Column(
                modifier = Modifier.padding(horizontal = headerHorizontalPadding),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Reading connectionState and connectingRoute here means this card recomposes when
                // either changes.
                FreeConnectionsCard(
                    currentServer = displayServer,
                    isFastest = isFastest,
                    connectionState = connectionStateValue(connectionState),
                    cardColor = headerColor,
                    protectedColor = buttonColor,
                    onConnect = connectAction,
                    onNavigateToCountries = slot.onNavigateToCountries,
                    connectingRoute = connectingRouteValue(connectingRoute),
                    onNavigateToDoubleVpn = slot.onNavigateToDoubleVpn,
                )
            }
        }
    }
}

/**
 * Recomposes with every header input, but the transition spec is rebuilt only when reduced
 * changes, because it is remembered on that key.
 */
@Composable
private fun headerCard(
    headerPhase: HeaderPhase,
    reduced: Boolean,
    headerHorizontalPadding: Dp,
    headerColor: Color,
    fallbackServer: VpnServer?,
    connectionState: State<VpnConnectionState>,
    mainViewModel: SharedMainViewModel,
    buttonColor: Color,
    connectionDuration: State<Long>,
    isChangingRegion: State<Boolean>,
    changeFromMultiHopName: State<String?>,
    displayServer: VpnServer,
    isFastest: Boolean,
    connectAction: () -> Unit,
    slot: MapScreenSlotState,
    connectingRoute: State<MultiHopTarget>
) {
    // One AnimatedContent drives the header card, keyed by the header phase.
    AnimatedContent(
        targetState = headerPhase,
        transitionSpec = remember(reduced) { { headerCardAnimation(reduced, this) } },
        label = "headerCard",
    ) { phase ->
        headerCardContent(
            headerHorizontalPadding = headerHorizontalPadding,
            headerColor = headerColor,
            fallbackServer = fallbackServer,
            connectionState = connectionState,
            mainViewModel = mainViewModel,
            buttonColor = buttonColor,
            connectionDuration = connectionDuration,
            isChangingRegion = isChangingRegion,
            changeFromMultiHopName = changeFromMultiHopName,
            displayServer = displayServer,
            isFastest = isFastest,
            connectAction = connectAction,
            slot = slot,
            connectingRoute = connectingRoute,
            animatedContent = this,
            phase = phase
        )
    }
}

/** Shifts the layer down by its own height scaled with the morph progress. */
private fun morphTranslation(morph: MapCardMorph, graphicsLayer: GraphicsLayerScope) {
    // The shift grows linearly with progress; a 200 px tall layer at progress 0.5 moves down 100
    // px, and at progress 1 by its full height.
    graphicsLayer.translationY = graphicsLayer.size.height * morph.progress()
}

/**
 * The position of a callout for [target]: the hit tester's projection of its latitude and
 * longitude, or the target's own anchor when there is no tester or no projection.
 */
private fun calloutOffset(
    target: CalloutTarget,
    mapHitTester: MutableState<MapHitTester?>
): Offset {
    // The tester is read at each call, so a tester set after the first layout takes over from the
    // anchor without further changes.
    return mapHitTester.value?.project(target.lat, target.lon) ?: target.anchorPx
}

/** Places the map card's [placeable] at the given position. */
private fun placeMapCard(
    placeable: Placeable,
    x: Int,
    y: Int,
    scope: Placeable.PlacementScope
) {
    // Placement is a PlacementScope member, hence the receiver; place uses absolute coordinates
    // and is not mirrored in right-to-left layouts, unlike placeRelative.
    with(scope) { placeable.place(x, y) }
}
