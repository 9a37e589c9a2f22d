/*
 * Draws the small callout tail for a map card and wraps many Compose State and MutableState
 * holders in private read functions and delegating properties, so screen code reads or writes each
 * value by name instead of through .value. A read made during composition, layout or drawing
 * subscribes that caller to the state, so a later write triggers the matching recomposition or
 * redraw. Layout callbacks write the measurements: root size, screen origin and panel height.
 * cardBottomInsetDp then turns the panel height into a Dp inset. Map dot taps go through
 * onMapDotTapped, which moves the camera only once a MapCameraControl has been stored.
 */
package com.brivofen.ui.servers

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.brivofen.data.VpnServer
import com.brivofen.data.geolocation.GeolocationInfo
import com.brivofen.data.subscription.Tier
import com.brivofen.data.workingset.WorkingSetState
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.map.MapAnimationState
import com.brivofen.ui.map.MapCameraControl
import com.brivofen.ui.map.MapDotHit
import com.brivofen.ui.map.MapHitTester
import com.brivofen.ui.navigation.MapScreenSlotState
import com.brivofen.vpn.MultiHopTarget
import com.brivofen.vpn.VpnConnectionState

// The callout tail drawing and a set of small accessors that read and write
// Compose state for the servers map screen.

// The tail's draw block is cached per colour.
@Composable
private fun CalloutTail() {
    val tailColor = vpnColors().surfaceVariant
    // The block runs with CacheDrawScope as this and passes it to calloutTailDraw. Keying remember
    // on tailColor keeps the same lambda instance across recompositions, so drawWithCache is not
    // handed a new block each time and rebuilds only when the colour changes.
    val draw: CacheDrawScope.() -> DrawResult = remember(tailColor) { { calloutTailDraw(tailColor, this) } }
    // The fixed 16 by 9 dp box gives the tail the same drawing area whatever surrounds it.
    Box(Modifier.size(16.dp, 9.dp).drawWithCache(draw))
}

/**
 * Returns the stored lambda itself rather than a Dp, so the caller invokes it later and the inset
 * reflects the values current at that moment.
 */
private fun State<() -> Dp>.readCardBottomInset(): () -> Dp = value

private var MutableState<Rect>.mapCardRect: Rect
    get() = value
    set(value) { this.value = value }

private var MutableState<Offset>.tapLayerOrigin: Offset
    get() = value
    set(value) { this.value = value }

private fun State<(Offset) -> Unit>.readCurrentMapTap(): (Offset) -> Unit = value

private fun State<MapCameraControl?>.readCurrentCameraControl(): MapCameraControl? = value

private var MutableState<MapCameraControl?>.mapCameraControl: MapCameraControl?
    get() = value
    set(value) { this.value = value }

private fun State<ServersUiState>.readUiState(): ServersUiState = value

private fun State<VpnServer>.readSelectedServer(): VpnServer = value

private fun State<VpnConnectionState>.readConnectionState(): VpnConnectionState = value

private fun State<GeolocationInfo>.readUserLocation(): GeolocationInfo = value

private fun State<MapAnimationState>.readMapAnimationState(): MapAnimationState = value

private fun State<VpnServer?>.readPredictedFastest(): VpnServer? = value

private fun State<Boolean>.readIsChangingRegion(): Boolean = value

private fun State<MultiHopTarget?>.readConnectingRoute(): MultiHopTarget? = value

private fun State<String?>.readChangeFromMultiHopName(): String? = value

private fun State<Long>.readConnectionDuration(): Long = value

private var MutableState<CalloutTarget?>.callout: CalloutTarget?
    get() = value
    set(value) { this.value = value }

private var MutableState<MapHitTester?>.mapHitTester: MapHitTester?
    get() = value
    set(value) { this.value = value }

private fun State<Tier>.readTier(): Tier = value

private fun State<Boolean>.readTierConfirmed(): Boolean = value

private fun State<Boolean>.readIsLoggedIn(): Boolean = value

private fun State<WorkingSetState>.readWorkingSet(): WorkingSetState = value

/**
 * Reads the same MutableState that the panelHeightPx property below writes, giving call sites a
 * read-only form.
 */
private fun MutableState<Int>.readPanelHeightPx(): Int = value

private var MutableState<Int>.panelHeightPx: Int
    get() = value
    set(value) { this.value = value }

private var MutableState<Int>.searchRowHeightPx: Int
    get() = value
    set(value) { this.value = value }

private var MutableState<Offset>.screenOriginInRoot: Offset
    get() = value
    set(value) { this.value = value }

private var MutableState<IntSize>.rootSizePx: IntSize
    get() = value
    set(value) { this.value = value }

private fun State<Boolean>.readControlsVisible(): Boolean = value

private var MutableState<Boolean>.calloutShown: Boolean
    get() = value
    set(value) { this.value = value }

private fun State<Float>.readPopScale(): Float = value

private fun State<Float>.readPopAlpha(): Float = value

/**
 * Kotlin's uppercase() ignores the device locale, so a code such as "tr" becomes "TR" everywhere.
 */
private fun VpnServer.uppercaseCountryCode(): String = countryCode.uppercase()

private fun MutableState<IntSize>.onRootSizeChanged(size: IntSize) {
    rootSizePx = size
}

/** Records the screen's origin in root coordinates after each layout. */
private fun MutableState<Offset>.onScreenOriginChanged(coords: LayoutCoordinates) {
    // The position is the layout's top-left corner in root pixels, the same coordinate space as
    // rootSizePx.
    screenOriginInRoot = coords.positionInRoot()
}

private fun drawPageBackground(pageBackground: Color, drawScope: DrawScope) {
    // drawRect given only a colour fills the entire current draw area.
    drawScope.drawRect(pageBackground)
}

private fun cardBottomInsetDp(
    screenDensity: Density,
    slot: MapScreenSlotState,
    panelHeightPx: MutableState<Int>,
): Dp = screenDensity.run {
    ((panelHeightPx.readPanelHeightPx()).toDp() + slot.navBarBottomPadding) + VpnSpacing.md
}

/** Centres the camera on the tapped dot; no-op while the map is not expanded. */
private fun onMapDotTapped(
    mapExpanded: Boolean,
    mapCameraControl: MutableState<MapCameraControl?>,
    hit: MapDotHit,
) {
    // Taps on the collapsed map return here and leave the camera where it is.
    if (!mapExpanded) return
    // The safe call makes a tap that arrives before any camera control has been stored do nothing.
    mapCameraControl.mapCameraControl
        ?.centerOn(hit.lat, hit.lon)
}
