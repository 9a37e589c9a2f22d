package com.brivofen.ui.servers

import androidx.compose.animation.ContentTransform
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.brivofen.data.VpnServer
import com.brivofen.data.server.tappableServer
import com.brivofen.ui.designsystem.AnimationConstants
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.fadeSpec
import com.brivofen.ui.main.SharedMainViewModel
import com.brivofen.ui.map.MapCameraControl
import com.brivofen.ui.map.MapDotHit
import com.brivofen.ui.map.MapHitTester
import com.brivofen.ui.navigation.MapScreenSlotState
import com.brivofen.ui.servers.components.NoSubscriptionBanner

/**
 * Whole-body tap router for the map.
 *
 * Handles these interactions:
 * 1. Inside the card, neither connected nor connecting → a dot opens the callout for its
 *    server and centres the dot; a second tap on the same dot dismisses the callout; any other
 *    tap dismisses a current callout, or else recentres the camera on the user's location.
 * 2. Inside the card, connected or connecting → any current callout is dismissed and a dot tap
 *    centres the camera on that dot.
 * 3. Outside the card → do nothing.
 */
private fun onMapTap(
    isConnected: Boolean,
    isConnecting: Boolean,
    centreOnDot: (MapDotHit) -> Unit,
    mainViewModel: SharedMainViewModel,
    mapCardRect: MutableState<Rect>,
    mapHitTester: MutableState<MapHitTester?>,
    visibleServers: List<VpnServer>,
    callout: MutableState<CalloutTarget?>,
    mapCameraControl: MutableState<MapCameraControl?>,
    rootOffset: Offset,
) {
    // Only taps inside the map card are handled.
    val insideCard = mapCardRect.value.contains(rootOffset)
    // Hit testing runs only inside the card. It yields null until a hit tester has been attached.
    val hit = if (insideCard) mapHitTester.value?.hitTest(rootOffset.x, rootOffset.y) else null
    // A dot only yields a server when some visible server shares its country code, ignoring case.
    // If none does, a disconnected tap falls through to dismissing the callout or recentring, as
    // if no dot were hit.
    val server = hit?.let { h ->
        tappableServer(
            visibleServers.filter { it.countryCode.equals(h.code, ignoreCase = true) },
        )
    }

    if (insideCard) {
        if (!isConnected && !isConnecting) {
            if (hit != null && server != null) {
                // Compared by server id, so tapping the same server's dot again dismisses even
                // though a fresh hit would build a new target.
                if (callout.value?.server?.id == server.id) {
                    // Second tap on same dot → dismiss.
                    callout.value = null
                } else {
                    callout.value = CalloutTarget(
                        server,
                        Offset(hit.dotX, hit.dotY),
                        hit.lat,
                        hit.lon,
                    )
                    centreOnDot(hit)
                }
            } else if (callout.value != null) {
                // First dismiss any callout, keeping camera in place.
                callout.value = null
            } else {
                // No dot, no callout → recentre on the user's location.
                mainViewModel.recenterOnUserLocation()
                // If no camera control is attached yet, only the view model recentres and the
                // camera stays put.
                mapCameraControl.value?.returnHome()
            }
        } else {
            // Connected or connecting: drop any callout and centre on a tapped dot.
            callout.value = null
            // This branch checks only the hit, not the server, so a dot with no matching visible
            // server still centres the camera while connected or connecting.
            if (hit != null) {
                centreOnDot(hit)
            }
        }
    }
}
private fun onMapCardPositioned(
    mapCardRect: androidx.compose.runtime.MutableState<androidx.compose.ui.geometry.Rect>,
    it: androidx.compose.ui.layout.LayoutCoordinates,
) {
    // Stored in root coordinates because the tap router tests `rootOffset` against this rect.
    // Local bounds would shift every hit by the card's offset.
    mapCardRect.value = it.boundsInRoot()
}
/**
 * Vertical only: the top safe inset plus the small spacing step, rounded to whole pixels.
 */
private fun safeAreaOffset(topSafeInset: Dp, density: Density): IntOffset =
    IntOffset(0, with(density) { (topSafeInset + VpnSpacing.sm).roundToPx() })

private fun applyMorphGraphicsLayer(
    morph: MapCardMorph,
    cardTopInset: Dp,
    graphicsLayer: GraphicsLayerScope,
) {
    graphicsLayer.alpha = morph.chromeAlpha()
    val p = morph.progress()
    with(graphicsLayer) {
        // Moves up by the inset scaled by progress. For example, a 16dp inset at density 3 with
        // progress 0.5 gives -24px. Progress 0 leaves the card in place.
        translationY = -cardTopInset.toPx() * p
    }
}

/**
 * Both size specs snap, so the container jumps to the new size in either motion mode. The sizes
 * are ignored.
 */
private fun reducedSizeTransformSpec(
    size: IntSize,
    size1: IntSize,
): FiniteAnimationSpec<IntSize> = snap()

private fun motionSizeTransformSpec(
    size: IntSize,
    size1: IntSize,
): FiniteAnimationSpec<IntSize> = snap()

/** AnimatedContent transition: plain fades with reduced motion, fade plus scale otherwise. Size changes snap. */
private fun androidx.compose.animation.AnimatedContentTransitionScope<Any?>.contentTransform(
    reduced: Boolean,
): ContentTransform = if (reduced) {
    (
        fadeIn(fadeSpec(180, reduced)) togetherWith
            fadeOut(fadeSpec(120, reduced))
        ).using(
        SizeTransform(clip = false) { size: androidx.compose.ui.unit.IntSize, size1: androidx.compose.ui.unit.IntSize ->
            reducedSizeTransformSpec(size, size1)
        },
    )
} else {
    (
        fadeIn(
            tween(durationMillis = 180, easing = AnimationConstants.Easings.out),
        ) + scaleIn(initialScale = 0.96f) togetherWith
            fadeOut(
                tween(durationMillis = 120, easing = AnimationConstants.Easings.out),
            )
        ).using(
        SizeTransform(clip = false) { size: androidx.compose.ui.unit.IntSize, size1: androidx.compose.ui.unit.IntSize ->
            motionSizeTransformSpec(size, size1)
        },
    )
}

/** No-op query-change callback. */
private fun ignoreSelectedText(it: String) {
    // intentionally no-op
}

/**
 * Header slot content: the shared `NoSubscriptionBanner`, padded horizontally, whose
 * action opens the plans via the slot's `onViewPlans`.
 */
@Composable
private fun NoSubscriptionBannerHeader(
    slot: MapScreenSlotState,
    headerHorizontalPadding: Dp,
    headerColor: Color,
) {
    NoSubscriptionBanner(
        slot.onViewPlans,
        Modifier.padding(horizontal = headerHorizontalPadding),
        headerColor,
    )
}

private fun onFilterSelected(slot: MapScreenSlotState, filter: ServersFilter) {
    when (filter) {
        ServersFilter.COUNTRY -> slot.onNavigateToCountryServers()
        ServersFilter.WHITELIST -> slot.onNavigateToWhitelist()
        ServersFilter.DOUBLE_VPN -> slot.onNavigateToDoubleVpn()
    }
}

private fun onPanelSizeChanged(
    panelHeightPx: androidx.compose.runtime.MutableState<Int>,
    it: androidx.compose.ui.unit.IntSize,
) {
    panelHeightPx.value = it.height
}
private fun applyCardBottomGraphicsLayer(
    cardBottomInset: () -> Dp,
    morph: MapCardMorph,
    graphicsLayer: GraphicsLayerScope,
) {
    val p = morph.progress()
    with(graphicsLayer) {
        // Mirror of the top layer: moves down by the bottom inset scaled by progress. The inset
        // lambda is read on every layer pass, so later inset changes apply without recomposition.
        translationY = cardBottomInset().toPx() * p
    }
}
private fun onMapHitTesterChanged(
    mapHitTester: androidx.compose.runtime.MutableState<MapHitTester?>,
    it: MapHitTester?,
) {
    mapHitTester.value = it
}
private fun onMapCameraControlChanged(
    mapCameraControl: androidx.compose.runtime.MutableState<MapCameraControl?>,
    it: MapCameraControl?,
) {
    mapCameraControl.value = it
}
private fun onTapLayerPositioned(
    tapLayerOrigin: androidx.compose.runtime.MutableState<androidx.compose.ui.geometry.Offset>,
    it: androidx.compose.ui.layout.LayoutCoordinates,
) {
    // Kept in root coordinates to match the card rect and the tap offsets.
    tapLayerOrigin.value = it.positionInRoot()
}
private fun onTapLayerRepositioned(
    tapLayerOrigin: androidx.compose.runtime.MutableState<androidx.compose.ui.geometry.Offset>,
    it: androidx.compose.ui.layout.LayoutCoordinates,
) {
    tapLayerOrigin.value = it.positionInRoot()
}
private fun onSearchRowSizeChanged(
    searchRowHeightPx: androidx.compose.runtime.MutableState<Int>,
    it: androidx.compose.ui.unit.IntSize,
) {
    searchRowHeightPx.value = it.height
}
