/*
 * Builds the TV home screen from two view models. TvHomePage collects the server list state and
 * the shared VPN flows, turns them into a hero state and a map state through the two private
 * remember helpers, and passes the hero, the country rows and the specialty rail as slots to
 * TvHomeLayout. Every country pick goes through one access-policy lambda that reports premium,
 * refuses, claims the free allowance, or selects the server and then, behind the screen's single
 * VPN consent gate, either changes region or toggles the connection. TvHomeLayout owns the page
 * scroll state and swaps the bring-into-view spec, so focus moves across the page scroll
 * differently from moves inside a row.
 */
package com.brivofen.ui.tv

import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalDensity
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivofen.data.VpnServer
import com.brivofen.ui.designsystem.LocalVpnDarkTheme
import com.brivofen.ui.designsystem.TopAnchoredBringIntoViewSpec
import com.brivofen.ui.designsystem.VpnScreenPadding
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.components.VpnSectionHeader
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.di.LocalUiGraph
import com.brivofen.ui.main.SharedMainViewModel
import com.brivofen.ui.map.MapUiState
import com.brivofen.ui.platform.rememberVpnSessionGate
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.servers_countries
import com.brivofen.ui.resources.servers_special_section_title
import com.brivofen.ui.servers.ServersViewModel
import com.brivofen.ui.servers.mapCardStatusInfo
import com.brivofen.ui.servers.targetCountryCode
import com.brivofen.ui.whitelist.FreeAllowanceHomeHint
import com.brivofen.ui.whitelist.rememberFreeAllowanceHint
import com.brivofen.vpn.VpnConnectionState
import org.jetbrains.compose.resources.stringResource

/**
 * The TV Home composition: the hero with the map, the country rows and the specialty rail,
 * driven by the shared [SharedMainViewModel] and [ServersViewModel].
 */
@Composable
fun TvHomePage(
    mainViewModel: SharedMainViewModel,
    serversViewModel: ServersViewModel,
    onNavigate: (TvSection) -> Unit,
    homeEntry: FocusRequester,
    modifier: Modifier = Modifier,
) {
    // One snapshot feeds both the country groups and the map's available countries, so any change
    // in the server list recomposes both.
    val serversState by serversViewModel.uiState.collectAsStateWithLifecycle()
    val heroState = rememberTvHeroState(mainViewModel)
    // The map state takes the full server list, and its country list is recomputed only when that
    // list instance changes.
    val mapState = rememberTvMapState(mainViewModel, serversState.servers)
    val mapHost = LocalUiGraph.current.mapHost
    val sessionGate = rememberVpnSessionGate() // one OS VPN-consent gate for every activation path on this screen
    // Access policy for a country pick: locked → upgrade, whitelist exhausted → refuse without
    // connecting, free allowance claimed first — otherwise select + switch-or-connect.
    val onCountryConnect: (VpnServer) -> Unit = { server ->
        when {
            // The branches are tried in order, so a locked server never reaches the quota or
            // free-allowance checks.
            server.locked -> mainViewModel.reportPremiumRequired()
            // These two view-model calls return a Boolean. True means they handled the pick, and
            // the branch does nothing more. claimFreeAllowanceFirst runs only when the quota check
            // returned false.
            mainViewModel.refuseIfWhitelistQuotaExhausted(server) -> Unit
            mainViewModel.claimFreeAllowanceFirst(server) -> Unit
            else -> {
                // The server is selected before the consent gate runs, so the selectedServer flow
                // that feeds the hero and map updates straight away.
                mainViewModel.selectServer(server)
                sessionGate.ensurePrepared {
                    // The state is read through .value when the gate callback runs, not from a
                    // collected snapshot, so it reflects the state at that moment.
                    if (mainViewModel.connectionState.value is VpnConnectionState.Connected) {
                        mainViewModel.changeRegion(server)
                    } else {
                        // Every state other than Connected, including Connecting, ends up here
                        // rather than in changeRegion.
                        mainViewModel.toggleConnection()
                    }
                }
            }
        }
    }
    TvHomeLayout(
        hero = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // When no offer exists the hint emits nothing, and the hero sits at the top of the
                // column.
                TvFreeAllowanceHint(mainViewModel)
                // The power control calls toggleConnection directly and skips the locked, quota
                // and free-allowance checks in onCountryConnect.
                TvHero(
                    state = heroState,
                    onStopSession = { mainViewModel.toggleConnection() },
                    focusFallback = homeEntry,
                    // The shared map host renders the map inside the hero's map slot.
                    map = { mapModifier ->
                        mapHost.Map(
                            state = mapState,
                            modifier = mapModifier,
                            onHitTesterReady = {},
                        )
                    },
                )
            }
        },
        countries = {
            TvCountriesSection(
                free = serversState.freeGroups,
                premium = serversState.premiumGroups,
                whitelist = serversState.whitelistGroups,
                onCountryConnect = onCountryConnect,
                firstCardFocus = homeEntry, // shared d-pad entry (same requester the hero focuses)
                whitelistQuota = serversState.whitelistQuota,
            )
        },
        specialty = { TvSpecialtyRail(onOpenSpecialty = { onNavigate(TvSection.SPECIALTY) }) },
        modifier = modifier,
    )
}

/**
 * Shows the free-allowance hint above the hero when one is offered: connecting claims the
 * free allowance, dismissing hides the hint.
 */
@Composable
private fun TvFreeAllowanceHint(mainViewModel: SharedMainViewModel) {
    // The elvis return leaves the composable early when rememberFreeAllowanceHint yields null, so
    // no hint and no bottom padding are emitted.
    val offer = rememberFreeAllowanceHint(mainViewModel) ?: return
    val freeAllowance = mainViewModel.freeAllowance
    FreeAllowanceHomeHint(
        offer = offer,
        onConnect = mainViewModel::connectFreeAllowance,
        onDismiss = freeAllowance::dismissHint,
        modifier = Modifier.padding(bottom = VpnSpacing.lg),
        containerColor = vpnColors().surfaceVariant,
    )
}

/**
 * Collects the shared VPN `StateFlow`s into TV's [TvHeroState]. The connection state drives the
 * power control; the card status info comes from the shared [mapCardStatusInfo].
 */
@Composable
private fun rememberTvHeroState(mainViewModel: SharedMainViewModel): TvHeroState {
    // Each flow is collected with the lifecycle-aware collector, which pauses collection while the
    // lifecycle is below STARTED and keeps the last value.
    val connectionState by mainViewModel.connectionState.collectAsStateWithLifecycle()
    val selectedServer by mainViewModel.selectedServer.collectAsStateWithLifecycle()
    val geolocation by mainViewModel.geolocation.collectAsStateWithLifecycle()
    val geoRefreshing by mainViewModel.isGeolocationRefreshing.collectAsStateWithLifecycle()
    val realUserLocation by mainViewModel.realUserLocation.collectAsStateWithLifecycle()
    val connectingRoute by mainViewModel.connectingRoute.collectAsStateWithLifecycle() // swap-in-place transition corridor
    // The status info is rebuilt on every recomposition of this helper from the six collected
    // values, without caching.
    val statusInfo = mapCardStatusInfo(
        connectionState = connectionState,
        selectedServer = selectedServer,
        realUserLocation = realUserLocation,
        geolocation = geolocation,
        isIpRefreshing = geoRefreshing,
        connectingRoute = connectingRoute,
    )
    return TvHeroState(connectionState = connectionState, status = statusInfo)
}

/**
 * Builds the map's [MapUiState] from the shared VPN state, using the shared `targetCountryCode`
 * helper; `availableCountries` are the visible servers' upper-cased country codes.
 */
@Composable
private fun rememberTvMapState(mainViewModel: SharedMainViewModel, servers: List<VpnServer>): MapUiState {
    // These collections are separate from the ones in rememberTvHeroState. Each helper subscribes
    // to connectionState, selectedServer, realUserLocation and connectingRoute on its own.
    val connectionState by mainViewModel.connectionState.collectAsStateWithLifecycle()
    val selectedServer by mainViewModel.selectedServer.collectAsStateWithLifecycle()
    val isChangingRegion by mainViewModel.isChangingRegion.collectAsStateWithLifecycle()
    val realUserLocation by mainViewModel.realUserLocation.collectAsStateWithLifecycle()
    val mapAnimationState by mainViewModel.mapAnimationState.collectAsStateWithLifecycle()
    val connectingRoute by mainViewModel.connectingRoute.collectAsStateWithLifecycle() // swap-in-place transition corridor
    // Example: servers us (visible), US (visible) and de (hidden) give ["US"]. Upper-casing
    // happens before distinct, so mixed-case duplicates collapse.
    val availableCountries: List<String> = remember(servers) {
        servers.asSequence().filter { it.isVisible }.map { it.countryCode.uppercase() }.distinct().toList()
    }
    val isConnected = connectionState is VpnConnectionState.Connected
    // A region change counts as connecting even while the state is still Connected, so isConnected
    // and isConnecting can both be true.
    val isConnecting = connectionState is VpnConnectionState.Connecting || isChangingRegion
    // Multi-hop exit: the live connected exit when multi-hop, otherwise the exit of the route
    // being connected. Null for single-hop.
    val multiHopExit: String? = (connectionState as? VpnConnectionState.Connected)
        ?.takeIf { it.isMultiHop }?.exitCountry ?: connectingRoute?.exitCountry
    // The selected server is shown on the map only when there is no multi-hop exit.
    val mapServer = if (multiHopExit == null) {
        selectedServer
    } else {
        null
    }
    // Read from the composition local, so a theme switch recomposes this helper and produces a new
    // map state.
    val isDarkTheme = LocalVpnDarkTheme.current
    // Target country while connected, and while connecting or connected.
    val targetCodeMulti = targetCountryCode(
        active = isConnected,
        multiHopExit = multiHopExit,
        selectedServer = selectedServer,
    )
    // This call differs from the one above only in treating connecting as connected. Its result
    // goes to activeTargetCountryCode, and the connected-only result goes to
    // connectedCountryCode.
    val targetCode = targetCountryCode(
        active = isConnected || isConnecting,
        multiHopExit = multiHopExit,
        selectedServer = selectedServer,
    )
    // selectedServer receives mapServer, which is null whenever a multi-hop exit exists.
    return MapUiState(
        selectedServer = mapServer,
        isConnected = isConnected,
        isConnecting = isConnecting,
        isDarkTheme = isDarkTheme,
        multiHopExitCountry = multiHopExit,
        userLocation = realUserLocation,
        availableCountries = availableCountries,
        connectedCountryCode = targetCodeMulti,
        activeTargetCountryCode = targetCode,
        mapAnimationState = mapAnimationState,
    )
}

/** Scrollable TV Home layout: hero, countries and specialty sections aligned to one screen gutter. */
@Composable
fun TvHomeLayout(
    hero: @Composable () -> Unit,
    countries: @Composable () -> Unit,
    specialty: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The gutter is applied only to the hero box and the section headers. The countries and
    // specialty slots get no horizontal padding from this layout.
    val gutter = VpnScreenPadding.horizontal()
    val scrollState = rememberScrollState()
    // Captured before the provider below replaces it, so this is the spec in force outside the
    // page. It is put back for the content further down.
    val innerSpec = LocalBringIntoViewSpec.current
    // Converts the dp edge margin to pixels with the current density, and remember is keyed on the
    // result, so a density change recreates the spec.
    val edgeMarginPx = with(LocalDensity.current) { VpnSpacing.xxl.toPx() }
    // D-pad focus scroll on the page is anchored to the top of the viewport with an edge margin
    // (shared [TopAnchoredBringIntoViewSpec]) instead of the default minimal reveal scroll.
    val topAnchored = remember(scrollState, edgeMarginPx) { TopAnchoredBringIntoViewSpec(scrollState, edgeMarginPx) }
    // The whole content scrolls — hero and all sections share one scrollable column.
    CompositionLocalProvider(LocalBringIntoViewSpec provides topAnchored) {
        // The vertical padding follows verticalScroll in the modifier chain, so it sits inside the
        // scrolled content and scrolls away with it rather than staying fixed at the viewport
        // edges.
        Column(
            modifier = modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(vertical = VpnSpacing.xxl),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Inner rows/cards keep the spec inherited from outside the page, so moving
            // within a rail does not use the page's top-anchored scrolling.
            CompositionLocalProvider(LocalBringIntoViewSpec provides innerSpec) {
                // Hero pinned to the same gutter as the sections below.
                Box(modifier = Modifier.padding(horizontal = gutter), contentAlignment = Alignment.TopStart) { hero() }
                // Fixed gap between the hero and the countries header. The same spacing separates
                // the countries and specialty sections.
                Spacer(Modifier.height(VpnSpacing.lg))
                VpnSectionHeader(
                    title = stringResource(Res.string.servers_countries),
                    startPadding = gutter,
                )
                // The countries slot inherits the outer spec through the inner provider, so focus
                // moves inside its rows use that spec, not the top-anchored one.
                countries()
                Spacer(Modifier.height(VpnSpacing.lg))
                VpnSectionHeader(
                    title = stringResource(Res.string.servers_special_section_title),
                    startPadding = gutter,
                )
                // The specialty rail comes last, so it is the final focus target in the scrolling
                // column.
                specialty()
            }
        }
    }
}
