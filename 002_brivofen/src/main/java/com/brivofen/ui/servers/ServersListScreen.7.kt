package com.brivofen.ui.servers

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.brivofen.core.error.AppError
import com.brivofen.data.VpnServer
import com.brivofen.data.subscription.Tier
import com.brivofen.ui.components.ServersListSkeleton
import com.brivofen.ui.designsystem.VpnScreenPadding
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.servers_free
import com.brivofen.ui.resources.servers_premium
import com.brivofen.ui.servers.components.CountryGroupCard
import com.brivofen.ui.servers.components.PlusPromoBanner
import com.brivofen.ui.servers.components.SectionHeader
import org.jetbrains.compose.resources.stringResource

@Composable
private fun ServersListBody(
    uiState: ServersUiState,
    state: ServersListScreenState,
    serversViewModel: ServersViewModel,
    selectedFilter: ServersFilter,
    paddingValues: PaddingValues,
) {
    val fatalError = serversViewModel.fatalServerLoadError.collectAsStateWithLifecycle().value
    Crossfade(
        targetState = serversBodyPhase(uiState, fatalError),
        label = "ServersBody",
    ) { current ->
        when (current) {
            ServersBodyPhase.Loading -> ServersListSkeleton(
                Modifier.fillMaxSize().padding(paddingValues),
            )
            // Crossfade keeps drawing the outgoing phase during the fade, and this lambda reads
            // the current fatalError, so it can already be null here; nothing is drawn then.
            ServersBodyPhase.Error -> fatalError?.let { e ->
                FatalErrorContent(
                    e,
                    remember(serversViewModel) { { serversViewModel.refresh() } },
                    Modifier
                        .fillMaxSize()
                        .padding(paddingValues)
                        .padding(VpnScreenPadding.horizontal),
                )
            }
            ServersBodyPhase.Content -> ServerListContent(
                uiState,
                state,
                Modifier.fillMaxSize().padding(paddingValues),
            )
        }
    }
}

/**
 * The crossfade targets this phase rather than uiState, so list updates within Content swap in
 * place instead of animating.
 */
internal enum class ServersBodyPhase {
    Loading,
    Error,
    Content,
}

// The skeleton and the fatal error are only shown while no server groups are available.
private fun serversBodyPhase(
    uiState: ServersUiState,
    fatalError: AppError?,
): ServersBodyPhase = when {
    uiState.isLoading && uiState.freeGroups.isEmpty() && uiState.premiumGroups.isEmpty() ->
        ServersBodyPhase.Loading
    // Loading is checked first, so while a refresh runs with no groups the skeleton replaces the
    // error.
    fatalError != null && uiState.freeGroups.isEmpty() && uiState.premiumGroups.isEmpty() ->
        ServersBodyPhase.Error
    else -> ServersBodyPhase.Content
}

@Composable
private fun ServerListContent(
    uiState: ServersUiState,
    state: ServersListScreenState,
    modifier: Modifier = Modifier,
) {
    var expandedCountries by rememberSaveable(stateSaver = ExpandedCountriesSaver) {
        mutableStateOf(emptySet<String>())
    }
    // Created once without keys. It still sees the latest set because the delegated property reads
    // the backing state on every call.
    val toggle = remember {
        { country: String ->
            expandedCountries = if (expandedCountries.contains(country)) {
                expandedCountries - country
            } else {
                expandedCountries + country
            }
        }
    }
    // Keyed on state so a new screen state gets a lambda that reads from it.
    val isHighlighted = remember(state) { { server: VpnServer -> isServerHighlighted(server, state) } }
    val tier by state.tier
    val premiumNotice = state.premiumNotice
    val onNoticeViewPlans = state.onUpgradeClick

    LazyColumn(modifier = modifier) {
        if (uiState.freeGroups.isNotEmpty()) {
            item {
                SectionHeader(
                    stringResource(Res.string.servers_free),
                    uiState.freeGroups.size,
                )
            }
            item {
                // Both cards share one expanded set and toggle; only the "free:" or "premium:"
                // argument differs between them.
                CountryGroupCard(
                    uiState.freeGroups,
                    expandedCountries,
                    "free:",
                    state.onCountrySelected,
                    toggle,
                    state.onServerSelected,
                    isHighlighted,
                )
            }
        }
        // The banner sits between the free and premium sections and is never shown on the Premium
        // tier.
        if (tier !is Tier.Premium && state.showUpgradeBanner) {
            item {
                PlusPromoBanner(state.onUpgradeClick, isActive = state.isActive)
            }
        }
        if (uiState.premiumGroups.isNotEmpty()) {
            item {
                SectionHeader(
                    stringResource(Res.string.servers_premium),
                    uiState.premiumGroups.size,
                    subtitle = if (premiumNotice != null) {
                        { PremiumSectionNoticeLine(premiumNotice, onNoticeViewPlans) }
                    } else {
                        null
                    },
                )
            }
            item {
                CountryGroupCard(
                    uiState.premiumGroups,
                    expandedCountries,
                    "premium:",
                    state.onCountrySelected,
                    toggle,
                    state.onServerSelected,
                    isHighlighted,
                )
            }
        }
        // Trailing space so the last card does not end flush with the bottom edge.
        item {
            Spacer(modifier = Modifier.height(VpnSpacing.lg))
        }
    }
}
