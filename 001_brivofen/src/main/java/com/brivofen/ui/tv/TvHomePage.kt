/*
 * Builds the TV home screen from two view models: server groups and the server list come from
 * ServersViewModel, and the connection flows come from SharedMainViewModel. The connection flows
 * are collected into a hero state and a map state, and the map state is drawn through the map host
 * inside the hero. A country pick goes through the session gate before it either connects or
 * changes region. TvHomeLayout stacks the hero, the countries and the specialty slots in one
 * scrolling column, and homeEntry is handed to both the connect button and the countries section.
 */
package com.brivofen.ui.tv

import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import com.brivofen.ui.designsystem.VpnScreenPadding
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.components.VpnSectionHeader
import com.brivofen.ui.di.LocalUiGraph
import com.brivofen.ui.main.SharedMainViewModel
import com.brivofen.ui.map.MapHitTester
import com.brivofen.ui.map.MapUiState
import com.brivofen.ui.platform.rememberVpnSessionGate
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.servers_countries
import com.brivofen.ui.resources.servers_special_section_title
import com.brivofen.ui.servers.ServersViewModel
import com.brivofen.ui.servers.mapCardStatusInfo
import com.brivofen.ui.servers.targetCountryCode
import com.brivofen.vpn.VpnConnectionState
import org.jetbrains.compose.resources.stringResource

/**
 * The TV **Home** page — composed of three parts:
 *
 *  1. [TvHero] — the own connection hero with the world map and the
 *     connect button;
 *  2. [TvCountriesSection] — the **Countries** section: the free, premium
 *     and whitelist server groups;
 *  3. A "Specialty" teaser rail that navigates to the Specialty page.
 */
@Composable
fun TvHomePage(
    mainViewModel: SharedMainViewModel,
    serversViewModel: ServersViewModel,
    onNavigate: (TvSection) -> Unit,
    homeEntry: FocusRequester,
    modifier: Modifier = Modifier,
) {
    val serversState by serversViewModel.uiState.collectAsStateWithLifecycle()
    val heroState = rememberTvHeroState(mainViewModel)
    val mapState = rememberTvMapState(mainViewModel, serversState.servers)
    val mapHost = LocalUiGraph.current.mapHost
    // Remembered so the connect callback stays stable across recompositions.
    val sessionGate = rememberVpnSessionGate()
    // A locked server only reports that premium is required and is never selected. Any other
    // server is selected first, and then, once the gate has prepared the session, an existing
    // connection switches region while anything else toggles the connection.
    val onCountryConnect: (VpnServer) -> Unit = remember(mainViewModel, sessionGate) {
        { server ->
            if (server.locked) {
                mainViewModel.reportPremiumRequired()
            } else {
                mainViewModel.selectServer(server)
                sessionGate.ensurePrepared {
                    // Reads the flow's current value when the gate runs the block, not the value
                    // seen at composition, so a state change between the tap and preparation is
                    // taken into account.
                    if (mainViewModel.connectionState.value is VpnConnectionState.Connected) {
                        mainViewModel.changeRegion(server)
                    } else {
                        mainViewModel.toggleConnection()
                    }
                }
            }
        }
    }

    TvHomeLayout(
        hero = {
            TvHero(
                state = heroState,
                onConnectToggle = remember(mainViewModel) { { mainViewModel.toggleConnection() } },
                connectFocusRequester = homeEntry,
                mapContent = { mapModifier ->
                    mapHost.Map(mapState, mapModifier, remember { { _: MapHitTester -> } })
                }
            )
        },
        countries = {
            TvCountriesSection(
                freeGroups = serversState.freeGroups,
                premiumGroups = serversState.premiumGroups,
                whitelistGroups = serversState.whitelistGroups,
                onConnect = onCountryConnect,
                entryRequester = homeEntry,
            )
        },
        specialty = {
            TvSpecialtyRail(onNavigate = remember(onNavigate) { { onNavigate(TvSection.SPECIALTY) } })
        },
        modifier = modifier,
    )
}

/** The own connection's live state, bundled for the hero. */
@Composable
private fun rememberTvHeroState(mainViewModel: SharedMainViewModel): TvHeroState {
    val connectionState by mainViewModel.connectionState.collectAsStateWithLifecycle()
    val selectedServer by mainViewModel.selectedServer.collectAsStateWithLifecycle()
    val geolocation by mainViewModel.geolocation.collectAsStateWithLifecycle()
    val isGeolocationRefreshing by mainViewModel.isGeolocationRefreshing.collectAsStateWithLifecycle()
    val realUserLocation by mainViewModel.realUserLocation.collectAsStateWithLifecycle()
    val connectingRoute by mainViewModel.connectingRoute.collectAsStateWithLifecycle()
    // Each of the six collected flows triggers recomposition when it changes, so the hero status
    // is recomputed from the latest values.
    val info = mapCardStatusInfo(
        connectionState, selectedServer, realUserLocation, geolocation,
        isGeolocationRefreshing, connectingRoute,
    )
    return TvHeroState(connectionState = connectionState, status = info)
}

/** The own connection's map state for the hero's map. */
@Composable
private fun rememberTvMapState(
    mainViewModel: SharedMainViewModel,
    servers: List<VpnServer>,
): MapUiState {
    val connectionState by mainViewModel.connectionState.collectAsStateWithLifecycle()
    val selectedServer by mainViewModel.selectedServer.collectAsStateWithLifecycle()
    val isChangingRegion by mainViewModel.isChangingRegion.collectAsStateWithLifecycle()
    val realUserLocation by mainViewModel.realUserLocation.collectAsStateWithLifecycle()
    val mapAnimationState by mainViewModel.mapAnimationState.collectAsStateWithLifecycle()
    val connectingRoute by mainViewModel.connectingRoute.collectAsStateWithLifecycle()
    val isDarkMode = LocalVpnDarkTheme.current
    // Visible servers only, uppercased, then de-duplicated in order of first appearance, so "de",
    // "DE", "fr" give ["DE", "FR"]; recomputed only when the servers key changes.
    val countryCodes = remember(servers) {
        servers
            .asSequence()
            .filter(VpnServer::isVisible)
            .map { it.countryCode.uppercase() }
            .distinct()
            .toList()
    }
    val isConnected = connectionState is VpnConnectionState.Connected
    // A region change sets this while the state may still be Connected, so isConnected and
    // isConnecting can both be true at once.
    val isConnecting =
        connectionState is VpnConnectionState.Connecting || isChangingRegion
    // Takes the exit country of a multi-hop connection; when the connection is not Connected, is
    // single-hop or has no exit country, falls back to the connecting route's exit country, and
    // otherwise stays null.
    val mapExitCountry = (connectionState as? VpnConnectionState.Connected)
        ?.takeIf { it.isMultiHop }
        ?.exitCountry
        ?: connectingRoute?.exitCountry
    return MapUiState(
        selectedServer = selectedServer.takeIf { mapExitCountry == null },
        isConnected = isConnected,
        // A region change counts as connecting.
        isConnecting = isConnecting,
        isDarkMode = isDarkMode,
        showParticles = true,
        location = mapExitCountry,
        realUserLocation = realUserLocation,
        availableCountries = countryCodes,
        nearestCountry = targetCountryCode(isConnected, mapExitCountry, selectedServer),
        navigationCountry =
            targetCountryCode(isConnected || isConnecting, mapExitCountry, selectedServer),
        animationState = mapAnimationState,
    )
}

/**
 * The TV home stage: the hero, the Countries section and the Specialty teaser
 * stacked in one vertically scrolling column.
 */
@Composable
internal fun TvHomeLayout(
    hero: @Composable () -> Unit,
    countries: @Composable () -> Unit,
    specialty: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The gutter is applied to the hero box and to the section headers only; the countries and
    // specialty slots receive no horizontal padding from here.
    val gutter = VpnScreenPadding.horizontal()
    val scrollState = rememberScrollState()
    // The page scroll anchors focused content to the top; the content inside
    // gets the inherited bring-into-view spec back for its own scrollers.
    val rowsSpec = LocalBringIntoViewSpec.current
    val density = LocalDensity.current
    // The edge margin is converted to pixels with the current density, and the spec is rebuilt
    // when the scroll state or that margin changes.
    val edgeMarginPx = with(density) { VpnSpacing.xxl.toPx() }
    val tvSpec = remember(scrollState, edgeMarginPx) {
        TopAnchoredBringIntoViewSpec(scrollState, edgeMarginPx)
    }

    // The outer provider must enclose the Column so that its verticalScroll picks up the
    // top-anchored spec.
    CompositionLocalProvider(LocalBringIntoViewSpec provides tvSpec) {
        Column(
            modifier = modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(vertical = VpnSpacing.xxl),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Wraps only the children, so any scrollers inside the slots use the captured outer
            // spec rather than the page's top-anchored one.
            CompositionLocalProvider(LocalBringIntoViewSpec provides rowsSpec) {
                Box(
                    modifier = Modifier.padding(horizontal = gutter),
                    contentAlignment = Alignment.TopStart,
                ) {
                    hero()
                }

                // The same lg gap precedes each section header, separating it from the block
                // above.
                Spacer(Modifier.height(VpnSpacing.lg))
                VpnSectionHeader(
                    title = stringResource(Res.string.servers_countries),
                    horizontalPadding = gutter,
                )
                countries()

                Spacer(Modifier.height(VpnSpacing.lg))
                VpnSectionHeader(
                    title = stringResource(Res.string.servers_special_section_title),
                    horizontalPadding = gutter,
                )
                // The specialty slot is the last item in the column, and it sits under its own
                // section header.
                specialty()
            }
        }
    }
}
