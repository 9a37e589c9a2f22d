/*
 * Helpers for a map screen of servers. Layout callbacks write measured sizes, bounds and origins
 * into MutableState holders. onMapTap later reads the card bounds, hit tester and camera control
 * from those holders to open or close callouts and move the camera. Until the card rect, hit
 * tester and camera control have been stored, taps produce no hit and camera calls are skipped
 * through the null-safe calls. Graphics-layer helpers derive alpha and vertical offsets from
 * MapCardMorph progress, and the composable wrappers add horizontal header padding to banners.
 */
package com.brivofen.ui.servers

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.snap
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.brivofen.data.VpnServer
import com.brivofen.data.server.tappableServer
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.main.FreeAllowanceOffer
import com.brivofen.ui.main.SharedMainViewModel
import com.brivofen.ui.map.MapCameraControl
import com.brivofen.ui.map.MapDotHit
import com.brivofen.ui.map.MapHitTester
import com.brivofen.ui.navigation.MapScreenSlotState
import com.brivofen.ui.servers.components.NoSubscriptionBanner
import com.brivofen.ui.trial.TrialPromoBanner
import com.brivofen.ui.whitelist.FreeAllowanceHomeHint

internal fun onRootSizeChanged(state: MutableState<IntSize>, size: IntSize) { state.value = size }

internal fun onScreenOriginChanged(state: MutableState<Offset>, c: LayoutCoordinates) { state.value = c.positionInRoot() }

internal fun DrawScope.drawPageBackground(color: Color) = drawRect(color)

/**
 * Adds the measured panel height, converted to dp, to the nav-bar padding and the md spacing. For
 * example, a 300 px panel at density 2 gives 150.dp plus both paddings.
 */
internal fun Density.panelBottomPadding(slot: MapScreenSlotState, panelHeightPx: MutableState<Int>) = panelHeightPx.value.toDp() + slot.navBarBottomPadding + VpnSpacing.md

internal fun onMapDotTapped(
    mapExpanded: Boolean,
    mapCameraControlState: MutableState<MapCameraControl?>,
    hit: MapDotHit,
) {
    // A dot tap only centres the camera when the map is expanded. If no camera control has been
    // stored yet, nothing happens.
    if (mapExpanded) {
        mapCameraControlState.value?.centerOn(hit.lat, hit.lon)
    }
}

/**
 * Handles a tap on the map card: toggles the callout for the tapped country dot, or
 * clears the callout / recentres on the user when the tap hits no server.
 */
internal fun onMapTap(
    connected: Boolean,
    connecting: Boolean,
    centerOn: (MapDotHit) -> Unit,
    mainViewModel: SharedMainViewModel,
    mapCardRect: MutableState<Rect>,
    mapHitTester: MutableState<MapHitTester?>,
    visibleServers: List<VpnServer>,
    calloutState: MutableState<CalloutTarget?>,
    mapCameraControl: MutableState<MapCameraControl?>,
    screenPos: Offset,
) {
    // The card rect comes from boundsInRoot, so it and the tap position share root coordinates.
    // The hit tester receives those same root coordinates.
    val inCard = mapCardRect.value.contains(screenPos)
    val hit = if (inCard) {
        mapHitTester.value?.hitTest(screenPos.x, screenPos.y)
    } else {
        null
    }
    // Servers are matched to the hit's country code ignoring case. A dot whose country has no
    // visible server leaves hitServer null and falls through to the later branches.
    val hitServer = hit?.let { h ->
        visibleServers.filter { it.countryCode.equals(h.code, ignoreCase = true) }.tappableServer()
    }
    // Taps outside the card change nothing, not even an open callout.
    if (!inCard) {
        Unit
    } else if (connected || connecting) {
        calloutState.value = null
        hit?.let(centerOn)
    } else if (hit != null && hitServer != null) {
        val current = calloutState.value
        // Servers are compared by id, so tapping the same country's dot again closes its callout
        // instead of reopening it.
        if (current?.server?.id == hitServer.id) {
            calloutState.value = null
        } else {
            calloutState.value =
                CalloutTarget(
                    server = hitServer,
                    anchorPx = Offset(hit.dotX, hit.dotY),
                    lat = hit.lat,
                    lon = hit.lon,
                )
            // The camera centres only when a callout opens, not when one closes.
            centerOn(hit)
        }
    } else if (calloutState.value != null) {
        calloutState.value = null
    } else {
        // The view model and the camera are both told to recentre. A missing camera control skips
        // only the camera step.
        mainViewModel.recenterOnUserLocation()
        mapCameraControl.value?.returnHome()
    }
}

internal fun onMapCardPositioned(mapCardRect: MutableState<Rect>, c: LayoutCoordinates) { mapCardRect.value = c.boundsInRoot() }

private fun onHitTesterChanged(mapHitTester: MutableState<MapHitTester?>, tester: MapHitTester) { mapHitTester.value = tester }

private fun onCameraControlChanged(mapCameraControl: MutableState<MapCameraControl?>, control: MapCameraControl) { mapCameraControl.value = control }

/**
 * Writes the tap layer's origin in root coordinates, the same way onTapLayerPositionedAlt does.
 */
private fun onTapLayerPositioned(tapLayerOrigin: MutableState<Offset>, c: LayoutCoordinates) { tapLayerOrigin.value = c.positionInRoot() }

private fun onTapLayerPositionedAlt(tapLayerOrigin: MutableState<Offset>, c: LayoutCoordinates) { tapLayerOrigin.value = c.positionInRoot() }

/**
 * The x offset is always 0. For example, a 24.dp inset plus sm spacing is rounded to whole pixels
 * for the y offset.
 */
private fun Density.topInsetOffset(topSafeInset: androidx.compose.ui.unit.Dp): IntOffset = IntOffset(0, (topSafeInset + VpnSpacing.sm).roundToPx())

/**
 * Only the height is kept; the width is discarded.
 */
private fun onSearchRowSizeChanged(searchRowHeightPx: MutableState<Int>, size: IntSize) { searchRowHeightPx.value = size.height }

/**
 * At progress 0 the card stays in place. At progress 1 it moves up by the full top inset, so 16.dp
 * at density 2 and progress 0.5 gives translationY -16 px.
 */
private fun GraphicsLayerScope.onCardGraphicsLayer(morph: MapCardMorph, cardTopInset: androidx.compose.ui.unit.Dp) {
    alpha = morph.chromeAlpha()
    translationY = -cardTopInset.toPx() * morph.progress()
}

@Composable
internal fun freeAllowanceHint(freeAllowanceHint: FreeAllowanceOffer, mainViewModel: SharedMainViewModel, headerHorizontalPadding: androidx.compose.ui.unit.Dp, headerColor: Color) {
    // Both callbacks are remembered, keyed on their owners, so the references stay the same across
    // recompositions until the view model or freeAllowance object changes.
    FreeAllowanceHomeHint(
        offer = freeAllowanceHint,
        onConnect = remember(mainViewModel) { mainViewModel::connectFreeAllowance },
        onDismiss = mainViewModel.freeAllowance.let { freeAllowance ->
            remember(freeAllowance) { freeAllowance::dismissHint }
        },
        modifier = Modifier.padding(horizontal = headerHorizontalPadding),
        containerColor = headerColor,
    )
}

@Composable
internal fun trialPromo(trialOfferOpen: MutableState<Boolean>, headerHorizontalPadding: androidx.compose.ui.unit.Dp) {
    TrialPromoBanner(
        onClick = remember(trialOfferOpen) { { trialOfferOpen.value = true } },
        modifier = Modifier.padding(horizontal = headerHorizontalPadding),
    )
}

@Composable
internal fun noSubscriptionBanner(slot: MapScreenSlotState, headerHorizontalPadding: androidx.compose.ui.unit.Dp, headerColor: Color) {
    NoSubscriptionBanner(
        onViewPlans = slot.onViewPlans,
        modifier = Modifier.padding(horizontal = headerHorizontalPadding),
        containerColor = headerColor,
    )
}

internal fun onPanelSizeChanged(panelHeightPx: MutableState<Int>, size: IntSize) { panelHeightPx.value = size.height }

/**
 * This moves the card down, the opposite of the top-inset shift. The inset is read through the
 * lambda each time the layer block runs.
 */
internal fun GraphicsLayerScope.onCardBottomGraphicsLayer(cardBottomInset: () -> androidx.compose.ui.unit.Dp, morph: MapCardMorph) {
    translationY = cardBottomInset().toPx() * morph.progress()
}

/**
 * The when covers all three filters, and each one maps to a single navigation callback on the slot
 * state.
 */
private fun MapScreenSlotState.onFilterSelected(filter: ServersFilter) {
    when (filter) {
        ServersFilter.COUNTRY -> onNavigateToCountryServers()
        ServersFilter.WHITELIST -> onNavigateToWhitelist()
        ServersFilter.DOUBLE_VPN -> onNavigateToDoubleVpn()
    }
}

/**
 * Both sizes are ignored, so every size change jumps straight to the new size with no animation.
 */
internal fun sizeSnapSpec(@Suppress("UNUSED_PARAMETER") a: IntSize, @Suppress("UNUSED_PARAMETER") b: IntSize): FiniteAnimationSpec<IntSize> = snap()

/**
 * The string is discarded, and the function returns Unit.
 */
private fun ignoreString(@Suppress("UNUSED_PARAMETER") value: String) = Unit
