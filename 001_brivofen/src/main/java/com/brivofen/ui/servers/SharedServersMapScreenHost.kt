/*
 * The map home page: the map card over the page background and, below it, the header panel with
 * the connection card and the home banners. The card morphs between its inset window and the full
 * page as the slot's mapExpanded flag changes; the panel fades out and slides away meanwhile. The
 * panel's banner is the free-allowance hint, else the trial start while one is offered, else the
 * plans. Taps on the card open or close a country callout, and while the card is expanded the map pans and
 * zooms with the pointer.
 */
package com.brivofen.ui.servers

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivofen.data.settings.ThemeOption
import com.brivofen.data.subscription.Tier
import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.di.LocalUiGraph
import com.brivofen.ui.haptics.LocalConnectionHaptics
import com.brivofen.ui.haptics.performToggleTap
import com.brivofen.ui.main.SharedMainViewModel
import com.brivofen.ui.map.MapCameraControl
import com.brivofen.ui.map.MapDotHit
import com.brivofen.ui.map.MapHitTester
import com.brivofen.ui.map.MapUiState
import com.brivofen.ui.navigation.MapScreenSlotState
import com.brivofen.ui.platform.rememberVpnSessionGate
import com.brivofen.ui.products.LocalPurchaseChannel
import com.brivofen.ui.servers.components.ServersLoadingCard
import com.brivofen.ui.trial.HomeUpsell
import com.brivofen.ui.trial.TrialOfferDialog
import com.brivofen.ui.trial.rememberHomeUpsell
import com.brivofen.vpn.VpnConnectionState

/**
 * Reads state from the main and servers view models and the UI graph, and derives the server to
 * show and the header phase. Mutable holders tie the map card, the panel and the callout together:
 * layout callbacks and the map host fill them, and gesture handlers and overlays read them later.
 */
@Composable
fun SharedServersMapScreen(
    mainViewModel: SharedMainViewModel,
    slotState: MapScreenSlotState,
) {
    // The flows collected with `by` are unwrapped at composition, while the ones kept as State
    // objects (predictedFastest, connectionState, connectionDuration and others) are passed on
    // whole. Their receivers then read the current value when they run, not the value captured at
    // composition.
    val graph = LocalUiGraph.current
    val colors = vpnColors()
    val reduced = LocalReducedMotion.current
    val connectionHaptics = LocalConnectionHaptics.current
    val sessionGate = rememberVpnSessionGate()
    val serversViewModel = serversViewModel()
    val uiState by serversViewModel.uiState.collectAsStateWithLifecycle()
    val predictedFastest = serversViewModel.predictedFastestServer.collectAsStateWithLifecycle()
    val connectionState = mainViewModel.connectionState.collectAsStateWithLifecycle()
    val selectedServer by mainViewModel.selectedServer.collectAsStateWithLifecycle()
    val tunnelServer by mainViewModel.tunnelServer.collectAsStateWithLifecycle()
    val userLocation by mainViewModel.realUserLocation.collectAsStateWithLifecycle()
    val mapAnimationState by mainViewModel.mapAnimationState.collectAsStateWithLifecycle()
    val connectionDuration = mainViewModel.connectionDuration.collectAsStateWithLifecycle()
    val isChangingRegion = mainViewModel.isChangingRegion.collectAsStateWithLifecycle()
    val changeFromMultiHopName = mainViewModel.changeFromMultiHopName.collectAsStateWithLifecycle()
    val connectingRoute = mainViewModel.connectingRoute.collectAsStateWithLifecycle()
    val freeAllowanceOffer by mainViewModel.freeAllowance.offer.collectAsStateWithLifecycle()
    val hintDismissed by mainViewModel.freeAllowance.hintDismissed.collectAsStateWithLifecycle()
    val tier by graph.subscriptionSource.tier.collectAsStateWithLifecycle()
    // The header's upsell: the trial start while one is offered, otherwise the plans banner.
    val upsell = rememberHomeUpsell(tier is Tier.Free, LocalPurchaseChannel.current.offersPurchase, slotState.isCurrentPage)
    // trialPromo sets this to true; the dialog's dismiss callback further down sets it back to
    // false.
    val trialOfferOpen = remember { mutableStateOf(false) }

    // SYSTEM follows the device's dark mode at each recomposition, while DARK and LIGHT pin the
    // map's style whatever the system says.
    val isDarkTheme = when (slotState.themeOption) {
        ThemeOption.SYSTEM -> isSystemInDarkTheme()
        ThemeOption.DARK -> true
        ThemeOption.LIGHT -> false
    }
    // The morph follows slotState.mapExpanded. Its progress is handed on as function references
    // and lambdas, so each consumer reads the current value when it calls them rather than a value
    // frozen at composition.
    val morph = rememberMapCardMorph(slotState.mapExpanded, reduced)
    val callout = remember { mutableStateOf<CalloutTarget?>(null) }
    // Filled by onMapCardPositioned and used to shift tap offsets out of the card's local space;
    // it stays Rect.Zero until the card's first placement.
    val mapCardRect = remember { mutableStateOf(Rect.Zero) }
    // The hit tester and camera control stay null until the map host reports them through its
    // ready callbacks. Every reader goes through `?.`, so taps, pans and callout anchoring do
    // nothing for these parts before then.
    val mapHitTester = remember { mutableStateOf<MapHitTester?>(null) }
    val mapCameraControl = remember { mutableStateOf<MapCameraControl?>(null) }
    // Zero until the header panel is first measured, so the card's bottom inset starts without the
    // panel's height.
    val panelHeightPx = remember { mutableStateOf(0) }
    val rootSizePx = remember { mutableStateOf(IntSize.Zero) }
    val screenOrigin = remember { mutableStateOf(Offset.Zero) }

    val state = connectionState.value
    val connected = state is VpnConnectionState.Connected
    val connecting = state is VpnConnectionState.Connecting
    // The server the card talks about: the live tunnel's, then the user's pick, then the fastest.
    val displayServer = tunnelServer ?: selectedServer ?: predictedFastest.value
    // Connected wins even when no server is known. Loading needs both no server to show and an
    // initial server load in progress. For example, not connected, displayServer null and loading
    // finished gives Free, and the panel then shows no card.
    val headerPhase = when {
        connected -> HeaderPhase.Connected
        displayServer == null && uiState.isInitialLoading -> HeaderPhase.Loading
        else -> HeaderPhase.Free
    }
    val density = LocalDensity.current
    // Keyed on density and slotState only, because panelHeightPx is read inside the lambda at each
    // call. A later panel measurement therefore reaches the card without rebuilding the lambda.
    val cardBottomInset = remember(density, slotState) {
        { with(density) { panelBottomPadding(slotState, panelHeightPx) } }
    }
    // The lambda passes connectionState and predictedFastest as State objects, so the toggle acts
    // on the state at tap time even though the lambda is remembered.
    val connectAction = remember(connectionHaptics, sessionGate, mainViewModel) {
        { onConnectionToggleTap(connectionHaptics, sessionGate, connectionState, mainViewModel, predictedFastest) }
    }
    // Keyed on mapExpanded, so the captured flag is rebuilt each time the card expands or
    // collapses.
    val centerOn = remember(slotState.mapExpanded) {
        { hit: MapDotHit -> onMapDotTapped(slotState.mapExpanded, mapCameraControl, hit) }
    }

    // The root records its size, used by mapSurfaceFullWindow, and its on-screen origin, used by
    // the callout's originInRoot.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .onSizeChanged { onRootSizeChanged(rootSizePx, it) }
            .onGloballyPositioned { onScreenOriginChanged(screenOrigin, it) }
            .drawBehind { drawPageBackground(colors.background) },
    ) {
        // The bottom inset is scaled by 1 minus the morph progress. With a 100 px inset and
        // progress 0.25 the card's bottom edge sits 75 px up, and at progress 1 it reaches the
        // page bottom.
        Box(
            modifier = Modifier
                .mapCardWindow(VpnSpacing.md, VpnSpacing.md, VpnSpacing.md, { cardBottomInset() * (1f - morph.progress()) }, morph::progress)
                .onGloballyPositioned { onMapCardPositioned(mapCardRect, it) }
                .mapCardCornerClip(morph::progress)
                .pointerInput(connected, connecting, uiState.servers) {
                    // The pointerInput keys restart this detector when connected, connecting or
                    // the server list change, because the tap handler captures those values.
                    // Adding the card's recorded top-left moves the local tap offset into the same
                    // space as mapCardRect.
                    detectTapGestures { local ->
                        onMapTap(
                            connected, connecting, centerOn, mainViewModel, mapCardRect, mapHitTester,
                            uiState.servers, callout, mapCameraControl, local + mapCardRect.value.topLeft,
                        )
                    }
                }
                .pointerInput(slotState.mapExpanded) {
                    // Keying on mapExpanded restarts this block on each change, so collapsing the
                    // card cancels pan and zoom handling and expanding it installs them.
                    if (slotState.mapExpanded) {
                        // Pan deltas are negated before they reach panBy. A zero zoom delta is not
                        // forwarded. Both calls are skipped while the camera control is still
                        // null.
                        detectMapPanZoomGestures { pan, zoom ->
                            mapCameraControl.value?.panBy(-pan.x, -pan.y)
                            if (zoom != 0.0) mapCameraControl.value?.zoomBy(zoom, animated = false)
                        }
                    }
                },
        ) {
            // Country codes are uppercased and de-duplicated across the server list. The connected
            // code is set only while connected and the tunnel server is known. The active target
            // follows displayServer, so it can name the fastest server before any choice is made.
            graph.mapHost.Map(
                state = MapUiState(
                    selectedServer = displayServer,
                    isConnected = connected,
                    isConnecting = connecting,
                    isDarkTheme = isDarkTheme,
                    isCurrentPage = slotState.isCurrentPage,
                    userLocation = userLocation,
                    availableCountries = uiState.servers.map(::countryCodeUpper).distinct(),
                    connectedCountryCode = tunnelServer?.takeIf { connected }?.let(::countryCodeUpper),
                    activeTargetCountryCode = displayServer?.let(::countryCodeUpper),
                    mapAnimationState = mapAnimationState,
                    isExpanded = slotState.mapExpanded,
                ),
                modifier = Modifier
                    .fillMaxSize()
                    .mapSurfaceFullWindow({ morph.oversized.value }, { rootSizePx.value }),
                onHitTesterReady = { mapHitTester.value = it },
                onCameraControlReady = { mapCameraControl.value = it },
            )
            // The overlays appear only once the camera control exists. Their toggle flips
            // mapExpanded through the slot rather than changing the morph directly.
            mapCameraControl.value?.let { camera ->
                MapCardOverlays(morph, camera) { slotState.onMapExpandedChange(!slotState.mapExpanded) }
            }
        }

        // The header panel sits above the navigation bar and leaves with the expanding card.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(bottom = slotState.navBarBottomPadding + VpnSpacing.md)
                .onSizeChanged { onPanelSizeChanged(panelHeightPx, it) }
                .graphicsLayer {
                    // The panel's alpha and its bottom-inset transform come from the same morph
                    // and inset lambda as the card, so both move together inside this graphics
                    // layer.
                    alpha = morph.chromeAlpha()
                    onCardBottomGraphicsLayer(cardBottomInset, morph)
                },
            verticalArrangement = Arrangement.spacedBy(VpnSpacing.sm),
        ) {
            // The local copy allows a smart cast of the delegated property. Only one banner shows:
            // an undismissed free-allowance offer first, then the trial, then the plans.
            val offer = freeAllowanceOffer
            if (offer != null && !hintDismissed) {
                freeAllowanceHint(offer, mainViewModel, VpnSpacing.md, colors.surfaceVariant)
            } else if (upsell == HomeUpsell.TRIAL) {
                trialPromo(trialOfferOpen, VpnSpacing.md)
            } else if (upsell == HomeUpsell.PLANS) {
                noSubscriptionBanner(slotState, VpnSpacing.md, colors.surfaceVariant)
            }
            // This is also a local copy so that `server` smart-casts to non-null in the else
            // branch.
            val server = displayServer
            if (server == null) {
                // With no server and a phase other than Loading, the panel shows only its banner,
                // or nothing at all.
                if (headerPhase == HeaderPhase.Loading) {
                    ServersLoadingCard(Modifier.padding(horizontal = VpnSpacing.md), colors.surfaceVariant)
                }
            } else {
                // isFastest is true exactly when displayServer came from predictedFastest, since
                // neither a tunnel server nor a user pick exists.
                HeaderCard(
                    headerPhase = headerPhase,
                    reduced = reduced,
                    headerHorizontalPadding = VpnSpacing.md,
                    headerColor = colors.surfaceVariant,
                    fallbackServer = tunnelServer ?: server,
                    connectionState = connectionState,
                    connectionHaptics = connectionHaptics,
                    mainViewModel = mainViewModel,
                    buttonColor = colors.switchTrackOff,
                    connectionDuration = connectionDuration,
                    isChangingRegion = isChangingRegion,
                    changeFromMultiHopName = changeFromMultiHopName,
                    displayServer = server,
                    isFastest = tunnelServer == null && selectedServer == null,
                    connectAction = connectAction,
                    slot = slotState,
                    connectingRoute = connectingRoute,
                )
            }
        }

        // The dialog is drawn in the root Box after the panel, so it is composed above both the
        // map card and the panel.
        if (trialOfferOpen.value) TrialOfferDialog(onDismiss = { trialOfferOpen.value = false })

        // The anchor is projected again from the target's lat/lon on each read, so the callout
        // follows the camera, and target.anchorPx is used until a hit tester exists. onConnect
        // closes the callout first and stops when selectServer returns false; otherwise it plays
        // the toggle haptic and connects once the session gate is prepared.
        callout.value?.let { target ->
            CountryCalloutOverlay(
                anchorPx = { mapHitTester.value?.project(target.lat, target.lon) ?: target.anchorPx },
                originInRoot = { screenOrigin.value },
                server = target.server,
                onConnect = {
                    callout.value = null
                    if (!mainViewModel.selectServer(target.server)) return@CountryCalloutOverlay
                    connectionHaptics.performToggleTap(connectionState.value)
                    sessionGate.ensurePrepared { mainViewModel.toggleConnection(target.server) }
                },
                onClose = { callout.value = null },
            )
        }
    }
}
