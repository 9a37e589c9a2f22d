package com.brivofen.ui.tv

import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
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
 * The TV Home screen: the connection hero (status / status text / Connect + an embedded live map), the Countries section
 * and the Specialty rail.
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
    val hero = rememberTvHeroState(mainViewModel)
    val mapState = rememberTvMapState(mainViewModel, serversState.servers)
    val mapHost = LocalUiGraph.current.mapHost
    // Connecting to a tapped country: premium and whitelist-quota checks first, then selection behind the VPN session gate.
    val sessionGate = rememberVpnSessionGate()
    // Keyed only on mainViewModel and sessionGate, so the same lambda survives recompositions
    // caused by serversState. It reads all state through the view model at call time.
    val onCountryConnect: (VpnServer) -> Unit = remember(mainViewModel, sessionGate) {
        { server ->
            when {
                // Locked servers are checked first, so the whitelist-quota check never runs for
                // them.
                server.locked -> mainViewModel.reportPremiumRequired()
                // A true result ends the tap here: nothing is selected and no connection is
                // attempted.
                mainViewModel.refuseIfWhitelistQuotaExhausted(server) -> Unit
                else -> {
                    // Selection happens before and outside the gate callback, so it does not
                    // depend on the gate running the block.
                    mainViewModel.selectServer(server)
                    // Decided after the gate, on the current connection state: when already connected the tap is an
                    // in-place hop to that region ([changeRegion]); otherwise connect normally.
                    sessionGate.ensurePrepared {
                        // Reads the current value rather than a composed snapshot, because the
                        // gate may run this block after the tap.
                        if (mainViewModel.connectionState.value is VpnConnectionState.Connected) {
                            mainViewModel.changeRegion(server)
                        } else {
                            mainViewModel.toggleConnection()
                        }
                    }
                }
            }
        }
    }

    TvHomeLayout(
        modifier = modifier,
        hero = {
            val onToggle: () -> Unit = remember(mainViewModel) { { mainViewModel.toggleConnection() } }
            // The live world map embedded in the hero; taps on it are ignored.
            TvHero(hero, onToggle, homeEntry) { heroModifier ->
                mapHost.Map(mapState, heroModifier, onTap = { _ -> })
            }
        },
        countries = {
            val onWhitelistTabShown = remember(serversViewModel) { serversViewModel::onWhitelistTabShown }
            TvCountriesSection(
                free = serversState.freeGroups,
                premium = serversState.premiumGroups,
                whitelist = serversState.whitelistGroups,
                onConnect = onCountryConnect,
                topFocus = homeEntry,
                whitelistQuota = serversState.whitelistQuota,
                onWhitelistTabShown = onWhitelistTabShown,
            )
        },
        specialty = {
            val onSeeAll = remember(onNavigate) { { onNavigate(TvSection.SPECIALTY) } }
            TvSpecialtyRail(onSeeAll = onSeeAll)
        },
    )
}

/** The TV hero's view-model observations, bundled into a [TvHeroState]. */
@Composable
private fun rememberTvHeroState(mainViewModel: SharedMainViewModel): TvHeroState {
    val connectionState by mainViewModel.connectionState.collectAsStateWithLifecycle()
    val selectedServer by mainViewModel.selectedServer.collectAsStateWithLifecycle()
    val geolocation by mainViewModel.geolocation.collectAsStateWithLifecycle()
    val isGeolocationRefreshing by mainViewModel.isGeolocationRefreshing.collectAsStateWithLifecycle()
    val realUserLocation by mainViewModel.realUserLocation.collectAsStateWithLifecycle()
    val connectingRoute by mainViewModel.connectingRoute.collectAsStateWithLifecycle()
    return TvHeroState(
        connectionState,
        mapCardStatusInfo(
            connectionState, selectedServer, realUserLocation, geolocation, isGeolocationRefreshing, connectingRoute,
        ),
    )
}

/**
 * The Home live map's state: rings from [availableCountries] (the visible servers' countries), owner pin at the
 * resolved user location, and the exit / entry targets from [targetCountryCode].
 */
@Composable
private fun rememberTvMapState(mainViewModel: SharedMainViewModel, servers: List<VpnServer>): MapUiState {
    val connectionState by mainViewModel.connectionState.collectAsStateWithLifecycle()
    val selectedServer by mainViewModel.selectedServer.collectAsStateWithLifecycle()
    val isChangingRegion by mainViewModel.isChangingRegion.collectAsStateWithLifecycle()
    val realUserLocation by mainViewModel.realUserLocation.collectAsStateWithLifecycle()
    val mapAnimationState by mainViewModel.mapAnimationState.collectAsStateWithLifecycle()
    val connectingRoute by mainViewModel.connectingRoute.collectAsStateWithLifecycle()
    val availableCountries = remember(servers) {
        // Uppercased before distinct, so "de" and "DE" collapse to one entry. Hidden servers add
        // no ring, and the list is recomputed only when the servers list instance changes.
        servers.asSequence().filter { it.isVisible() }.map { it.countryCode.uppercase() }.distinct().toList()
    }
    val isConnected = connectionState is VpnConnectionState.Connected
    // A region change counts as connecting even while the state is still Connected, so isConnected
    // and isConnecting can both be true.
    val isConnecting = connectionState is VpnConnectionState.Connecting || isChangingRegion
    // The multi-hop exit country: from the multi-hop Connected state when it has one, otherwise from [connectingRoute];
    // null when there is no such route.
    val connected = connectionState as? VpnConnectionState.Connected
    // A Connected state that is multi-hop wins; a single-hop Connected state falls through to
    // connectingRoute, and both absent gives null.
    val multiHopExit = connected?.takeIf { it.isMultiHop() }?.exitCountry ?: connectingRoute?.exitCountry
    // The selected server, only when there is no multi-hop exit.
    val staticExitCountry = selectedServer.takeIf { multiHopExit == null }
    return MapUiState(
        selectedOnlyCountry = staticExitCountry,
        showConnectedPin = isConnected,
        showEntryCountryPin = isConnecting,
        locatorDarkMode = LocalVpnDarkTheme.current,
        countriesEnabled = true,
        entryCountryCode = multiHopExit,
        userResolvedLocation = realUserLocation,
        availableCountryCodes = availableCountries,
        pinExitCountryCode = targetCountryCode(isConnected, multiHopExit, selectedServer),
        pinEntryCountryCode = targetCountryCode(isConnected || isConnecting, multiHopExit, selectedServer),
        animationState = mapAnimationState,
    )
}

/**
 * The TV Home layout shell — single-column, gutter-padded, scrollable, with the three slots supplied as lambdas. It owns
 * the geometry (gutters, scroll, section order) and the scroll-into-view behaviour; [TvHomePage] fills the slots.
 */
@Composable
fun TvHomeLayout(
    hero: @Composable () -> Unit,
    countries: @Composable () -> Unit,
    specialty: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    val gutter = VpnScreenPadding.horizontal
    // The page scrolls focused content so it lands a fixed top padding below the viewport top; the rows keep the
    // enclosing spec, captured here before it is overridden below.
    val scroll = rememberScrollState()
    // Must be read here, outside the provider below, or the sections would receive the anchored
    // spec instead.
    val rowsSpec = LocalBringIntoViewSpec.current
    val density = LocalDensity.current
    // The anchor = the pane's top padding (VpnSpacing.xxl).
    val anchorPx = with(density) { VpnSpacing.xxl.toPx() }
    // Keyed on anchorPx as well as scroll, so a density change rebuilds the spec with the new
    // pixel anchor.
    val anchored = remember(scroll, anchorPx) { TopAnchoredBringIntoViewSpec(scroll, anchorPx) }
    CompositionLocalProvider(LocalBringIntoViewSpec provides anchored) {
        // The vertical padding comes after verticalScroll, so it is part of the scrolled content.
        // The first item therefore rests exactly anchorPx below the top, the same place the
        // anchored spec scrolls focused content to.
        Column(modifier.fillMaxSize().verticalScroll(scroll).padding(vertical = VpnSpacing.xxl)) {
            // Inside this block LocalBringIntoViewSpec is the anchored spec, so the sections get the captured
            // [rowsSpec] back.
            CompositionLocalProvider(LocalBringIntoViewSpec provides rowsSpec) {
                // Only the hero is wrapped in the gutter. The countries and specialty slots get no
                // horizontal padding here, and the headers take the gutter through their own
                // parameter.
                Box(Modifier.padding(horizontal = gutter)) { hero() }
                Spacer(Modifier.height(VpnSpacing.lg))
                VpnSectionHeader(stringResource(Res.string.servers_countries), horizontalPadding = gutter)
                countries()
                Spacer(Modifier.height(VpnSpacing.lg))
                VpnSectionHeader(stringResource(Res.string.servers_special_section_title), horizontalPadding = gutter)
                specialty()
            }
        }
    }
}
