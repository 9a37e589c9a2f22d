/*
 * Renders the server-picker screen. A row of filter chips switches between the country list, the
 * whitelist panel and the double-VPN panel. ServersListScreen owns the selected filter in saveable
 * state and passes it both to the top bar (search, chips, legend) and to the body. The country
 * body crossfades between skeleton, fatal-error and content phases derived from ServersUiState.
 * ServersListScreenState supplies callbacks, connection info and integer tokens; a token above
 * zero, or a change of token, makes a LaunchedEffect switch sections or focus the search field.
 * Server highlighting is decided by isServerHighlighted from the selected server, the connection
 * state and the double-VPN flag.
 */
package com.brivofen.ui.servers

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.Dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.jetbrains.compose.resources.stringResource

import com.brivofen.core.error.AppError
import com.brivofen.core.error.AppErrorCard
import com.brivofen.data.VpnServer
import com.brivofen.data.realdelay.RealDelayDemand
import com.brivofen.data.server.displayLoadPercent
import com.brivofen.data.subscription.Tier
import com.brivofen.ui.components.BackTopAppBar
import com.brivofen.ui.components.ServersListSkeleton
import com.brivofen.ui.components.VpnSearchBar
import com.brivofen.ui.designsystem.AnimationConstants
import com.brivofen.ui.designsystem.LocalIsTv
import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.designsystem.VpnScreenPadding
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.tvFocusRing
import com.brivofen.ui.di.LocalUiGraph
import com.brivofen.ui.multihop.MultiHopInlinePanel
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.search_placeholder
import com.brivofen.ui.resources.servers_countries
import com.brivofen.ui.resources.servers_free
import com.brivofen.ui.resources.servers_load_legend
import com.brivofen.ui.resources.servers_ping_legend
import com.brivofen.ui.resources.servers_premium
import com.brivofen.ui.servers.components.CountryGroupCard
import com.brivofen.ui.servers.components.PingInfoDialog
import com.brivofen.ui.servers.components.PingLegend
import com.brivofen.ui.servers.components.PlusPromoBanner
import com.brivofen.ui.servers.components.RefreshPingButton
import com.brivofen.ui.servers.components.SectionHeader
import com.brivofen.ui.servers.components.ServerLoadInfoDialog
import com.brivofen.ui.servers.components.ServerLoadLegend
import com.brivofen.ui.servers.components.SortToggleButton
import com.brivofen.vpn.VpnConnectionState

// Saver for the accordion state (country names currently expanded).
val ExpandedCountriesSaver: Saver<Set<String>, Any> = listSaver(
    save = { it.toList() },
    restore = { it.toSet() },
)

// ─── Entry point ─────────────────────────────────────────────────────────────

@Composable
fun ServersListScreen(
    modifier: Modifier = Modifier,
    serversViewModel: ServersViewModel = serversViewModel(),
    state: ServersListScreenState = ServersListScreenState(),
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so the
    // list stops updating while the screen is in the background.
    val uiState by serversViewModel.uiState.collectAsStateWithLifecycle()

    // rememberSaveable keeps the chosen section across configuration changes and process
    // recreation; a fresh screen starts on COUNTRY.
    var selectedFilter by rememberSaveable { mutableStateOf(ServersFilter.COUNTRY) }

    // Fast ping is demanded only while this screen is active.
    RealDelayDemandEffect(serversViewModel, RealDelayDemand.ACTIVE, state.isActive)

    // Jump to the requested section.
    LaunchedEffect(state.filterRequestToken) {
        // Zero means no request, so the first composition never overrides a restored selection.
        // Because the effect is keyed on the token, bumping it from 1 to 2 re-applies
        // requestedFilter even when the same section is asked for again. A null requestedFilter
        // leaves the current section unchanged.
        if (state.filterRequestToken > 0) {
            state.requestedFilter?.let { selectedFilter = it }
        }
    }

    // imePadding shrinks the whole scaffold above the soft keyboard, so the list stays reachable
    // while typing a search.
    Scaffold(
        modifier = modifier
            .fillMaxSize()
            .imePadding(),
        topBar = {
            ServersListTopBar(
                serversViewModel = serversViewModel,
                state = state,
                selectedFilter = selectedFilter,
                onFilterSelected = { selectedFilter = it },
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { paddingValues ->
        ServersListBody(
            uiState = uiState,
            state = state,
            serversViewModel = serversViewModel,
            selectedFilter = selectedFilter,
            paddingValues = paddingValues,
        )
    }
}

/**
 * Stacks the app bar, search field, filter chips and legend. Search focus and the initial chip
 * focus come from ServersListScreenState.
 */
@Composable
private fun ServersListTopBar(
    serversViewModel: ServersViewModel,
    state: ServersListScreenState,
    selectedFilter: ServersFilter,
    onFilterSelected: (ServersFilter) -> Unit,
) {
    // The field always shows the view model's query, and each edit goes back through
    // updateSearchQuery, so the view model is the single source of the text.
    val searchQuery by serversViewModel.searchQuery.collectAsStateWithLifecycle()

    // Focus the search field on request; requestFocus may throw if the
    // requester isn't attached yet, so failures are ignored.
    val searchFocusRequester = remember { FocusRequester() }
    // Same token rule as the section request: nothing happens at zero, and each new positive value
    // asks for focus again.
    LaunchedEffect(state.focusSearchToken) {
        if (state.focusSearchToken > 0) {
            runCatching { searchFocusRequester.requestFocus() }
        }
    }

    Column {
        // Sort order and repinging are collected inside the actions slot, so only that slot reads
        // them.
        BackTopAppBar(
            stringResource(Res.string.servers_countries),
            null,
            actions = {
                val sortOrder by serversViewModel.sortOrder.collectAsStateWithLifecycle()
                val isRepinging by serversViewModel.isRepinging.collectAsStateWithLifecycle()
                RefreshPingButton(
                    isRepinging = isRepinging,
                    onRefresh = serversViewModel::refreshPing,
                )
                SortToggleButton(
                    currentOrder = sortOrder,
                    onToggle = serversViewModel::toggleSortOrder,
                )
            },
        )

        VpnSearchBar(
            query = searchQuery,
            onQueryChange = serversViewModel::updateSearchQuery,
            placeholder = stringResource(Res.string.search_placeholder),
            modifier = Modifier.padding(
                horizontal = VpnScreenPadding.horizontal,
                vertical = VpnSpacing.xs,
            ),
            shape = MaterialTheme.shapes.small,
            focusRequester = searchFocusRequester,
        )

        // When the caller hands in a focus requester, it is attached to the chip of the requested
        // section, or to the country chip if none was requested. Without a requester, no chip
        // receives focus this way.
        val pendingEntry = state.entryFocusRequester?.let {
            ChipEntry(
                filter = state.requestedFilter ?: ServersFilter.COUNTRY,
                requester = it,
            )
        }
        ServersFilterChips(
            selected = selectedFilter,
            onSelected = onFilterSelected,
            entry = pendingEntry,
        )

        // The DoubleVpn panel has no ping rows, so the legend is left out there.
        if (selectedFilter != ServersFilter.DOUBLE_VPN) {
            ServersLegendRow(
                serversViewModel = serversViewModel,
                selectedFilter = selectedFilter,
            )
        }
    }
}

/**
 * Compact one-line legend rendered just under the top bar.
 *
 * - Ping line: always shown when the list is non-empty; its info action
 *   opens [PingInfoDialog].
 * - Load line: appears only when at least one row on the active tab has a
 *   display load percent; its info action opens [ServerLoadInfoDialog].
 */
@Composable
private fun ServersLegendRow(
    serversViewModel: ServersViewModel,
    selectedFilter: ServersFilter,
) {
    val uiState by serversViewModel.uiState.collectAsStateWithLifecycle()
    // On WHITELIST the legend counts every server of every whitelist group. For example, groups
    // holding 2 and 3 servers give 5 rows. Other tabs use the flat server list.
    val rows = when (selectedFilter) {
        ServersFilter.WHITELIST -> uiState.whitelistGroups.flatMap { it.servers }
        // COUNTRY + DOUBLE_VPN — DoubleVpn never reaches here (caller guards)
        else -> uiState.servers
    }
    // With no rows, the row and any open info dialog are not shown at all.
    if (rows.isEmpty()) return

    // Keyed on rows, so the scan for a known load percent only reruns when a new list arrives. It
    // decides whether the load legend appears.
    val anyServerLoadKnown = remember(rows) {
        rows.any { it.displayLoadPercent != null }
    }
    // Saveable, so an open info dialog survives rotation.
    var showPingInfo by rememberSaveable { mutableStateOf(false) }
    var showLoadInfo by rememberSaveable { mutableStateOf(false) }

    // spacedBy with Alignment.End packs the legends against the right edge, with a small gap
    // between them.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = VpnScreenPadding.horizontal),
        horizontalArrangement = Arrangement.spacedBy(VpnSpacing.xs, Alignment.End),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight with fill = false lets each legend shrink when space is tight without stretching
        // when space is free.
        PingLegend(
            line = stringResource(Res.string.servers_ping_legend),
            onInfoClick = { showPingInfo = true },
            modifier = Modifier.weight(1f, fill = false),
        )
        if (anyServerLoadKnown) {
            ServerLoadLegend(
                line = stringResource(Res.string.servers_load_legend),
                onInfoClick = { showLoadInfo = true },
                modifier = Modifier.weight(1f, fill = false),
            )
        }
    }

    if (showPingInfo) {
        // The dialog gets the current ping mode, so its explanation follows the mode in uiState.
        PingInfoDialog(
            mode = uiState.pingMode,
            onDismiss = { showPingInfo = false },
        )
    }
    if (showLoadInfo) {
        ServerLoadInfoDialog(onDismiss = { showLoadInfo = false })
    }
}


/**
 * One chip per ServersFilter entry, in declaration order. The optional entry marks which chip gets
 * the focus requester.
 */
@Composable
private fun ServersFilterChips(
    selected: ServersFilter,
    onSelected: (ServersFilter) -> Unit,
    entry: ChipEntry? = null,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            // Horizontal scroll so the chips never wrap on narrow screens.
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = VpnScreenPadding.horizontal, vertical = VpnSpacing.xs),
        horizontalArrangement = Arrangement.spacedBy(VpnSpacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        ServersFilter.entries.forEach { filter ->
            val focusModifier = if (entry != null && entry.filter == filter) {
                Modifier.focusRequester(entry.requester)
            } else {
                Modifier
            }
            ServersFilterChip(
                label = stringResource(filter.labelRes),
                selected = selected == filter,
                onClick = { onSelected(filter) },
                modifier = focusModifier,
            )
        }
    }
}

/**
 * Material FilterChip with the screen's small shape and surface-variant selected colours, plus a
 * TV focus ring.
 */
@Composable
fun ServersFilterChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // On TV the minimum touch target is dropped so chips keep their natural size.
    val minimumTouchTarget = if (LocalIsTv.current) {
        Dp.Unspecified
    } else {
        LocalMinimumInteractiveComponentSize.current
    }
    // Overrides the minimum interactive size only for this chip's subtree; elsewhere the inherited
    // value is kept.
    CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides minimumTouchTarget) {
        FilterChip(
            selected = selected,
            onClick = onClick,
            label = { Text(label) },
            modifier = modifier.tvFocusRing(MaterialTheme.shapes.small),
            shape = MaterialTheme.shapes.small,
            colors = FilterChipDefaults.filterChipColors(
                selectedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                selectedLabelColor = MaterialTheme.colorScheme.onSurface,
            ),
        )
    }
}

// ─── Body (routes to per-section helpers) ─────────────────────────────────────

/**
 * Routes the body: sections other than COUNTRY render their own panel,
 * COUNTRY goes through the loading/error/content phases.
 */
@Composable
private fun ServersListBody(
    uiState: ServersUiState,
    state: ServersListScreenState,
    serversViewModel: ServersViewModel,
    selectedFilter: ServersFilter,
    paddingValues: PaddingValues,
) {
    // Read once here so that the Error branch inside the Crossfade uses the same value that chose
    // the phase.
    val fatalError = uiState.fatalError

    // Non-country sections skip the loading/error/content phases and return early; their panels
    // handle their own states.
    when (selectedFilter) {
        ServersFilter.COUNTRY -> Unit // continue to state machine below
        else -> {
            ServersSectionBody(
                selectedFilter = selectedFilter,
                uiState = uiState,
                state = state,
                onRetry = { serversViewModel.refresh() },
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues),
            )
            return
        }
    }

    // Checks run in order. Offline shows the skeleton even when there is an error. An error with
    // cached data falls through to Content, so cached servers stay visible. An initial load with
    // no error shows the skeleton.
    val bodyPhase = when {
        uiState.isOffline -> ServersBodyPhase.Loading
        fatalError != null && !uiState.hasCachedData -> ServersBodyPhase.Error
        uiState.isInitialLoading -> ServersBodyPhase.Loading
        else -> ServersBodyPhase.Content
    }
    val reducedMotion = LocalReducedMotion.current
    // Crossfade is keyed on the phase, so it only animates when the phase changes. It runs for 100
    // ms under reduced motion and 300 ms otherwise.
    Crossfade(
        targetState = bodyPhase,
        animationSpec = tween(if (reducedMotion) 100 else 300, easing = AnimationConstants.Easings.out),
        label = "servers_body_phase",
    ) { phase ->
        when (phase) {
            ServersBodyPhase.Loading -> {
                ServersListSkeleton(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(paddingValues),
                )
            }

            // If fatalError is null when this slot composes, for instance while fading out of
            // Error after the error cleared, the slot renders nothing.
            ServersBodyPhase.Error -> fatalError?.let { error ->
                FatalErrorContent(
                    fatalError = error,
                    onRetry = { serversViewModel.refresh() },
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(paddingValues)
                        .padding(horizontal = VpnScreenPadding.horizontal),
                )
            }

            ServersBodyPhase.Content -> ServerListContent(
                uiState = uiState,
                state = state,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues),
            )
        }
    }
}

/**
 * Dispatches the non-country sections. COUNTRY does nothing here because ServersListBody handles
 * it before calling in.
 */
@Composable
private fun ServersSectionBody(
    selectedFilter: ServersFilter,
    uiState: ServersUiState,
    state: ServersListScreenState,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    when (selectedFilter) {
        ServersFilter.COUNTRY -> Unit

        ServersFilter.WHITELIST -> WhitelistPanel(
            uiState = uiState,
            state = state,
            onRetry = onRetry,
            modifier = modifier,
        )

        // The double-VPN panel reports a connection or a premium requirement back through the
        // screen state's callbacks.
        ServersFilter.DOUBLE_VPN -> MultiHopInlinePanel(
            modifier = modifier,
            onConnected = state.onMultiHopConnected,
            onPremiumRequired = state.onPremiumRequired,
        )
    }
}

/**
 * Anchors the error card to the top-start corner of the given area, rather than centring it.
 */
@Composable
fun FatalErrorContent(
    fatalError: AppError,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        AppErrorCard(
            fatalError,
            onRetry = onRetry,
        )
    }
}

@Composable
private fun ServerListContent(
    uiState: ServersUiState,
    state: ServersListScreenState,
    modifier: Modifier = Modifier,
) {
    // The set of expanded country names is saved through ExpandedCountriesSaver, which stores it
    // as a list and rebuilds the set on restore. One set is passed to both the free and the
    // premium card.
    var expandedCountries by rememberSaveable(stateSaver = ExpandedCountriesSaver) {
        mutableStateOf(emptySet<String>())
    }
    // Toggling adds or removes the name. For example, {"A"} toggled with "B" gives {"A", "B"}, and
    // toggling "A" then gives {"B"}.
    val onToggle = { country: String ->
        expandedCountries = if (country in expandedCountries) expandedCountries - country else expandedCountries + country
    }
    val selectedServer = state.selectedServer
    val connectionState = state.connectionState
    val onDoubleVpnConnected = state.isOnDoubleVpn
    // A new lambda is created whenever the selected server, connection state or double-VPN flag
    // changes. Cards receiving it therefore see a different instance and can refresh their
    // highlights.
    val isServerHighlighted = remember(selectedServer, connectionState, onDoubleVpnConnected) {
        { server: VpnServer -> isServerHighlighted(server, state) }
    }

    val graph = LocalUiGraph.current
    // Read from the UI graph's subscription source; it only controls whether the promo banner
    // shows.
    val tier by graph.subscriptionSource.tier
        .collectAsStateWithLifecycle()

    LazyColumn(
        modifier = modifier,
        contentPadding = PaddingValues(
            horizontal = VpnScreenPadding.horizontal,
            vertical = VpnSpacing.sm,
        ),
        verticalArrangement = Arrangement.spacedBy(VpnSpacing.md),
    ) {
        // A section and its header are left out entirely when it has no groups. The header count
        // is the number of groups, not servers.
        if (uiState.freeGroups.isNotEmpty()) {
            item {
                SectionHeader(
                    stringResource(Res.string.servers_free),
                    uiState.freeGroups.size,
                )
            }
            item {
                CountryGroupCard(
                    groups = uiState.freeGroups,
                    expandedCountries = expandedCountries,
                    keyPrefix = "free:",
                    onServerClick = { group -> state.onServerSelected.invoke(group.tappableServer) },
                    onToggle = onToggle,
                    onConnect = state.onServerSelected,
                    isServerHighlighted = isServerHighlighted,
                )
            }
        }

        // The banner appears only for non-premium tiers and when the caller enables it. reactFast
        // follows whether the screen is active.
        if (tier !is Tier.Premium && state.showUpgradeBanner) {
            item {
                PlusPromoBanner(
                    onUpgradeClick = state.onUpgradeClick,
                    reactFast = state.isActive,
                )
            }
        }

        if (uiState.premiumGroups.isNotEmpty()) {
            item {
                SectionHeader(
                    stringResource(Res.string.servers_premium),
                    uiState.premiumGroups.size,
                )
            }
            item {
                CountryGroupCard(
                    groups = uiState.premiumGroups,
                    expandedCountries = expandedCountries,
                    keyPrefix = "premium:",
                    onServerClick = { group -> state.onServerSelected.invoke(group.tappableServer) },
                    onToggle = onToggle,
                    onConnect = state.onServerSelected,
                    isServerHighlighted = isServerHighlighted,
                )
            }
        }

        // Trailing spacer below the last section.
        item {
            // Adds space after the last section, on top of the list's vertical content padding.
            Spacer(Modifier.height(VpnSpacing.md))
        }
    }
}

/**
 * True only when not on double VPN, the ids match and the state is Connected or Connecting. For
 * example, a selected id "x" that is Connecting highlights server "x". The same server while
 * Disconnected, or any server while on double VPN, is not highlighted.
 */
fun isServerHighlighted(
    server: VpnServer,
    state: ServersListScreenState,
): Boolean = !state.isOnDoubleVpn &&
    state.selectedServer?.id == server.id &&
    (state.connectionState is VpnConnectionState.Connected || state.connectionState is VpnConnectionState.Connecting)
