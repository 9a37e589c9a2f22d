/*
 * Renders the Whitelist tab of the servers screen: when whitelist country groups exist, it shows
 * them in one collapsible card between a description caption and an apply hint; otherwise it picks
 * an error, skeleton, no-matches or empty body. ServersUiState supplies the groups and the load,
 * cache and offline flags, while ServersListScreenState supplies the selection, connection state
 * and the onServerSelected callback that every server tap goes through. Which countries are
 * expanded is kept only in this composable's saveable state.
 */
package com.brivofen.ui.servers

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.brivofen.data.VpnServer
import com.brivofen.ui.components.ServersListSkeleton
import com.brivofen.ui.designsystem.VpnScreenPadding
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.servers_whitelist_apply_hint
import com.brivofen.ui.resources.servers_whitelist_desc
import com.brivofen.ui.resources.servers_whitelist_empty
import com.brivofen.ui.resources.servers_whitelist_no_matches
import com.brivofen.ui.servers.components.CountryGroupCard
import org.jetbrains.compose.resources.stringResource

/** Horizontal inset of the Whitelist captions. */
private val WhitelistCaptionInset: Dp = 14.dp

/**
 * The **Whitelist** tab body. Shows [ServersUiState.whitelistGroups] grouped by country in a
 * [CountryGroupCard], between two captions. Falls back to [WhitelistEmptyBody] when there are
 * no groups.
 */
@Composable
fun WhitelistPanel(
    uiState: ServersUiState,
    state: ServersListScreenState,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The early return comes before rememberSaveable, so that state is composed only while groups
    // exist. If the list empties and then refills, every country starts collapsed again.
    if (uiState.whitelistGroups.isEmpty()) {
        WhitelistEmptyBody(uiState = uiState, onRetry = onRetry, modifier = modifier)
        return
    }
    // Holds the keys of expanded countries. Saving it through expandedCountriesSaver lets it
    // survive activity recreation, such as a rotation.
    var expandedCountries by rememberSaveable(saver = expandedCountriesSaver) {
        mutableStateOf<Set<String>>(emptySet())
    }

    val selectedServer = state.selectedServer
    val connectionState = state.connectionState
    val onDoubleVpn = state.isOnDoubleVpn
    // These three values are the remember keys, so the highlight lambda is rebuilt only when the
    // selection, connection state or double-VPN flag changes. Otherwise CountryGroupCard gets the
    // same function instance. The lambda reads state when it is called, through
    // isServerHighlighted.
    val isHighlighted = remember(selectedServer, connectionState, onDoubleVpn) {
        { server: VpnServer -> isServerHighlighted(server, state) }
    }

    LazyColumn(
        modifier = modifier,
        contentPadding = PaddingValues(horizontal = VpnScreenPadding.horizontal, vertical = VpnSpacing.sm),
        verticalArrangement = Arrangement.spacedBy(VpnSpacing.md),
    ) {
        item {
            Text(
                text = stringResource(Res.string.servers_whitelist_desc),
                modifier = Modifier.padding(horizontal = WhitelistCaptionInset),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        item {
            // There are two tap paths: a group header connects to that group's tappableServer,
            // while a row passes its own server. Both go to state.onServerSelected.
            CountryGroupCard(
                serverGroups = uiState.whitelistGroups,
                expandedCountries = expandedCountries,
                onConnectServer = { group -> state.onServerSelected(group.tappableServer) },
                onToggleCountry = { country ->
                    expandedCountries = if (country in expandedCountries) {
                        // A new set is built and assigned rather than changed in place, so Compose
                        // sees the state change. For example, with {"DE"} expanded, toggling "DE"
                        // gives {} and toggling "FR" gives {"DE", "FR"}.
                        expandedCountries - country
                    } else {
                        expandedCountries + country
                    }
                },
                onRowClick = state.onServerSelected,
                isHighlighted = isHighlighted,
            )
        }
        item {
            Text(
                text = stringResource(Res.string.servers_whitelist_apply_hint),
                modifier = Modifier.padding(horizontal = WhitelistCaptionInset),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Empty/failure body: a fatal error with no cache renders the error, an initial load (or being
 * offline with no cache) renders the skeleton, and otherwise a message is shown — a "no matches"
 * text when [ServersUiState.hasWhitelistServers] is set, the whitelist empty state when not.
 */
@Composable
private fun WhitelistEmptyBody(
    uiState: ServersUiState,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // An error is shown only when there is no cached data. With a cache, a fatal error falls
    // through to the branches below.
    val error = uiState.fatalError
    when {
        error != null && !uiState.hasCachedData ->
            FatalErrorContent(error = error, onRetry = onRetry, modifier = modifier.padding(VpnScreenPadding.horizontal))
        // Being offline with a cache does not show the skeleton. It falls through to one of the
        // two messages.
        uiState.isInitialLoading || (uiState.isOffline && !uiState.hasCachedData) ->
            ServersListSkeleton(modifier = modifier)
        // Whitelist servers exist here but none reached whitelistGroups, so the no-matches text is
        // shown instead of the empty state.
        uiState.hasWhitelistServers -> WhitelistMessage(
            text = stringResource(Res.string.servers_whitelist_no_matches),
            modifier = modifier,
        )
        else -> WhitelistEmptyState(modifier = modifier)
    }
}

/** Shown when there are no whitelist servers at all. */
@Composable
private fun WhitelistEmptyState(modifier: Modifier = Modifier) {
    // The column pads only horizontally, matching WhitelistMessage, so both empty bodies line up
    // with the screen edges.
    Column(
        modifier = modifier.padding(horizontal = VpnScreenPadding.horizontal),
        verticalArrangement = Arrangement.spacedBy(VpnSpacing.sm),
    ) {
        Text(
            text = stringResource(Res.string.servers_whitelist_empty),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            text = stringResource(Res.string.servers_whitelist_desc),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Shows a single-line message with the same style and inset as the empty-state headline. It is
 * used for the no-matches case.
 */
@Composable
private fun WhitelistMessage(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        modifier = modifier.padding(horizontal = VpnScreenPadding.horizontal),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}
