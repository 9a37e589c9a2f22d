/*
 * Helpers for the shared servers map screen: a Compose-drawn triangular tail for callout bubbles,
 * one-line accessors that read or assign the value of State and MutableState holders, a tap
 * handler for the connection toggle, and a country code normalizer. The accessors add no logic
 * beyond .value, so a read inside a composable or draw scope ties that scope to the holder, and a
 * write through one makes those readers update. The tap handler fires haptics for the current
 * connection state, then passes the toggle as the lambda given to the session gate's
 * ensurePrepared, so whether and when the view model acts is up to the gate.
 */
package com.brivofen.ui.servers

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.brivofen.data.VpnServer
import com.brivofen.data.geolocation.GeolocationInfo
import com.brivofen.data.subscription.Tier
import com.brivofen.data.workingset.WorkingSetState
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.haptics.ConnectionHaptics
import com.brivofen.ui.haptics.performToggleTap
import com.brivofen.ui.main.SharedMainViewModel
import com.brivofen.ui.map.MapAnimationState
import com.brivofen.ui.map.MapCameraControl
import com.brivofen.ui.map.MapHitTester
import com.brivofen.ui.platform.VpnSessionGate
import com.brivofen.vpn.MultiHopTarget
import com.brivofen.vpn.VpnConnectionState

/** Small downward-pointing tail drawn under a callout bubble. */
@Composable
private fun CalloutTail() {
    // The color is resolved once here and captured by the cache block below, which draws with it
    // without looking it up again.
    val tailColor = vpnColors().surfaceVariant
    Box(
        modifier = Modifier
            .size(width = 16.dp, height = 9.dp)
            .drawWithCache {
                // The path is built inside drawWithCache, so it is rebuilt only when the cache is
                // invalidated, such as on a size change, and not on every frame; at 16 by 9 dp and
                // density 2 the corners are (0,0), (32,0) and (16,18) in pixels, giving a tip at
                // the bottom centre.
                val path = Path().apply {
                    moveTo(0f, 0f)
                    lineTo(size.width, 0f)
                    lineTo(size.width / 2f, size.height)
                    close()
                }
                // The Box has no content, so the triangle drawn behind it is all that shows.
                onDrawBehind { drawPath(path, color = tailColor) }
            },
    )
}

// Readers and writers of the screen's delegated state holders.

private fun readCardBottomInset(currentCardBottomInset: State<() -> Dp>): () -> Dp = currentCardBottomInset.value

/**
 * The stored Rect is returned as is, in whatever coordinates the writer used.
 */
private fun readMapCardRect(mapCardRect: MutableState<Rect>): Rect = mapCardRect.value

/**
 * The whole Rect is replaced, so readers see a new value and never a partial one.
 */
private fun writeMapCardRect(mapCardRect: MutableState<Rect>, rect: Rect) {
    mapCardRect.value = rect
}

private fun readTapLayerOrigin(tapLayerOrigin: MutableState<Offset>): Offset = tapLayerOrigin.value

private fun writeTapLayerOrigin(tapLayerOrigin: MutableState<Offset>, offset: Offset) {
    tapLayerOrigin.value = offset
}

/**
 * Returns the lambda itself rather than calling it; the caller invokes it with the tap offset.
 */
private fun readCurrentMapTap(currentMapTap: State<(Offset) -> Unit>): (Offset) -> Unit = currentMapTap.value

/**
 * Reads the same holder as readTapLayerOrigin, with the same result.
 */
private fun readTapLayerOriginAlt(tapLayerOrigin: MutableState<Offset>): Offset = tapLayerOrigin.value

/**
 * Assigns the same holder as writeTapLayerOrigin.
 */
private fun writeTapLayerOriginAlt(tapLayerOrigin: MutableState<Offset>, offset: Offset) {
    tapLayerOrigin.value = offset
}

/**
 * Same as readCurrentMapTap, returning the stored lambda without calling it.
 */
private fun readCurrentMapTapAlt(currentMapTap: State<(Offset) -> Unit>): (Offset) -> Unit = currentMapTap.value

private fun readCurrentCameraControl(currentCameraControl: State<MapCameraControl>): MapCameraControl =
    currentCameraControl.value

private fun readTrialOfferOpen(trialOfferOpen: MutableState<Boolean>): Boolean = trialOfferOpen.value

private fun writeTrialOfferOpen(trialOfferOpen: MutableState<Boolean>, open: Boolean) {
    trialOfferOpen.value = open
}

private fun readUiState(uiState: State<ServersUiState>): ServersUiState = uiState.value

private fun readSelectedServer(selectedServer: State<VpnServer?>): VpnServer? = selectedServer.value

private fun readConnectionState(connectionState: State<VpnConnectionState>): VpnConnectionState =
    connectionState.value

private fun readUserLocation(userLocation: State<GeolocationInfo?>): GeolocationInfo? = userLocation.value

private fun readMapAnimationState(mapAnimationState: State<MapAnimationState>): MapAnimationState =
    mapAnimationState.value

private fun readPredictedFastest(predictedFastest: State<VpnServer?>): VpnServer? = predictedFastest.value

private fun readTunnelServer(tunnelServer: State<VpnServer?>): VpnServer? = tunnelServer.value

private fun readMasqueOnly(masqueOnly: State<Boolean>): Boolean = masqueOnly.value

private fun readIsChangingRegion(isChangingRegion: State<Boolean>): Boolean = isChangingRegion.value

private fun readConnectingRoute(connectingRoute: State<MultiHopTarget?>): MultiHopTarget? = connectingRoute.value

private fun readChangeFromMultiHopName(changeFromMultiHopName: State<String?>): String? =
    changeFromMultiHopName.value

private fun readConnectionDuration(connectionDuration: State<Long>): Long = connectionDuration.value

/**
 * A null result means no callout target is stored.
 */
private fun readCallout(callout: MutableState<CalloutTarget?>): CalloutTarget? = callout.value

/**
 * Passing null stores no target, leaving readCallout to return null.
 */
private fun writeCallout(callout: MutableState<CalloutTarget?>, target: CalloutTarget?) {
    callout.value = target
}

/**
 * Null until a tester has been written.
 */
private fun readMapHitTester(mapHitTester: MutableState<MapHitTester?>): MapHitTester? = mapHitTester.value

private fun writeMapHitTester(mapHitTester: MutableState<MapHitTester?>, tester: MapHitTester?) {
    mapHitTester.value = tester
}

private fun readTier(tier: State<Tier>): Tier = tier.value

private fun readTierConfirmed(tierConfirmed: State<Boolean>): Boolean = tierConfirmed.value

private fun readIsLoggedIn(isLoggedIn: State<Boolean>): Boolean = isLoggedIn.value

private fun readWorkingSet(workingSet: State<WorkingSetState>): WorkingSetState = workingSet.value

private fun readNetworkAvailable(networkAvailable: State<Boolean>): Boolean = networkAvailable.value

private fun readPanelHeightPx(panelHeightPx: MutableState<Int>): Int = panelHeightPx.value

private fun writePanelHeightPx(panelHeightPx: MutableState<Int>, height: Int) {
    panelHeightPx.value = height
}

private fun readMapCameraControl(mapCameraControl: MutableState<MapCameraControl>): MapCameraControl =
    mapCameraControl.value

private fun writeMapCameraControl(mapCameraControl: MutableState<MapCameraControl>, control: MapCameraControl) {
    mapCameraControl.value = control
}

private fun readSearchRowHeightPx(searchRowHeightPx: MutableState<Int>): Int = searchRowHeightPx.value

private fun writeSearchRowHeightPx(searchRowHeightPx: MutableState<Int>, height: Int) {
    searchRowHeightPx.value = height
}

private fun readScreenOriginInRoot(screenOriginInRoot: MutableState<Offset>): Offset = screenOriginInRoot.value

private fun writeScreenOriginInRoot(screenOriginInRoot: MutableState<Offset>, origin: Offset) {
    screenOriginInRoot.value = origin
}

private fun readRootSizePx(rootSizePx: MutableState<IntSize>): IntSize = rootSizePx.value

private fun writeRootSizePx(rootSizePx: MutableState<IntSize>, size: IntSize) {
    rootSizePx.value = size
}

private fun readControlsVisible(controlsVisible: State<Boolean>): Boolean = controlsVisible.value

private fun readCalloutShown(shown: MutableState<Boolean>): Boolean = shown.value

private fun writeCalloutShown(shown: MutableState<Boolean>, visible: Boolean) {
    shown.value = visible
}

private fun readPopScale(popScale: State<Float>): Float = popScale.value

private fun readPopAlpha(popAlpha: State<Float>): Float = popAlpha.value

/** Dispatches a FAB toggle tap to haptics and the connection handler. */
internal fun onConnectionToggleTap(
    connectionHaptics: ConnectionHaptics,
    sessionGate: VpnSessionGate,
    connectionState: State<VpnConnectionState>,
    mainViewModel: SharedMainViewModel,
    predictedFastest: State<VpnServer?>,
) {
    // Haptics fire first, using the connection state at tap time, whether or not the gate later
    // runs the toggle.
    connectionHaptics.performToggleTap(connectionState.value)
    // predictedFastest.value is read inside the lambda, so the toggle gets the server current when
    // the gate runs it, not the one from the moment of the tap.
    sessionGate.ensurePrepared { mainViewModel.toggleConnection(predictedFastest.value) }
}

/**
 * Kotlin's uppercase() ignores the device locale, so for example "de" always becomes "DE",
 * whatever the user's language.
 */
internal fun countryCodeUpper(server: VpnServer) = server.countryCode.uppercase()
