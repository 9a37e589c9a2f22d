/*
 * Renders the whitelist tab of the servers screen from a ServersUiState plus the list screen
 * state. When no whitelist groups exist, WhitelistPanel hands off to an empty body that chooses
 * between a fatal error with retry, a loading skeleton, a no-matches message and a general empty
 * state. Otherwise it builds a lazy list of an optional quota meter, an explainer caption, one
 * card holding every country group, and a footer hint. Expanded countries are local saveable state
 * toggled by the card, while taps and highlighting go through the screen state.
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
import com.brivofen.ui.whitelist.WhitelistQuotaMeter
import org.jetbrains.compose.resources.stringResource

/** Horizontal inset applied to captions shown inside the whitelist list. */
internal val WhitelistCaptionInset: Dp = 14.dp

/**
 * A fixed key keeps the quota meter's item identity stable when it appears or disappears ahead of
 * the other items.
 */
private const val WHITELIST_QUOTA_ITEM_KEY = "whitelist_quota"

/**
 * Content body for the whitelist tab. Renders the whitelist servers grouped by country via
 * [CountryGroupCard]; selection is routed through the list screen state. When there are no groups,
 * an empty, loading or fatal-error body is shown instead.
 */
@Composable
internal fun WhitelistPanel(
    uiState: ServersUiState,
    state: ServersListScreenState,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Returning here skips the saveable expanded set below, so that set is only held while groups
    // exist.
    if (uiState.whitelistGroups.isEmpty()) {
        WhitelistEmptyBody(uiState = uiState, onRetry = onRetry, modifier = modifier)
        return
    }
    // Expanded countries are saved with the shared saver of the servers list.
    var expandedCountries by rememberSaveable(stateSaver = ExpandedCountriesSaver) {
        // Every country starts collapsed.
        mutableStateOf(emptySet<String>())
    }
    // The highlight lambda is rebuilt only when the selected server, connection state or
    // double-VPN flag changes, so the card gets a new function only on those changes.
    val isHighlighted = remember(state.selectedServer, state.connectionState, state.isOnDoubleVpn) {
        { server: VpnServer -> isServerHighlighted(server, state) }
    }
    LazyColumn(
        modifier = modifier,
        contentPadding = PaddingValues(
            horizontal = VpnScreenPadding.horizontal,
            vertical = VpnSpacing.sm
        ),
        verticalArrangement = Arrangement.spacedBy(VpnSpacing.md)
    ) {
        // Quota line, shown only when a quota is available; slightly inset to align with the caption.
        uiState.whitelistQuota?.let { quota ->
            item(key = WHITELIST_QUOTA_ITEM_KEY) {
                // Uses the same inset as the captions so the meter lines up with them.
                WhitelistQuotaMeter(
                    quota = quota,
                    modifier = Modifier.padding(horizontal = WhitelistCaptionInset)
                )
            }
        }
        // Explainer caption above the group list.
        item { WhitelistOptimizingExplainer() }
        // All groups sit in a single lazy item, so the whole card composes at once rather than
        // group by group.
        item {
            CountryGroupCard(
                groups = uiState.whitelistGroups,
                expandedCountries = expandedCountries,
                onCountryClick = remember(state) {
                    { group -> state.onServerSelected(group.tappableServer) }
                },
                onExpandToggle = { country ->
                    expandedCountries = if (country in expandedCountries) {
                        // Each toggle builds a new set and assigns it, which triggers
                        // recomposition; for example, with {"DE"}, tapping "DE" gives {} and
                        // tapping "FR" gives {"DE", "FR"}.
                        expandedCountries - country
                    } else {
                        expandedCountries + country
                    }
                },
                onServerClick = state.onServerSelected,
                isHighlighted = isHighlighted
            )
        }
        // Footer hint after the list.
        item { WhitelistFooterHint() }
    }
}

/**
 * Branch order decides the body: a fatal error wins only without cached data, then loading, then a
 * no-matches text when whitelist servers exist yet no group does, else the general empty state.
 */
@Composable
private fun WhitelistEmptyBody(
    uiState: ServersUiState,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier
) {
    val fatalError = uiState.fatalError
    when {
        // With cached data, a fatal error falls through to the later branches instead of replacing
        // the body.
        fatalError != null && !uiState.hasCachedData ->
            FatalErrorContent(
                fatalError = fatalError,
                onRetry = onRetry,
                modifier = modifier.padding(VpnScreenPadding.horizontal)
            )
        // Being offline with nothing cached shows the skeleton rather than an empty message.
        uiState.isInitialLoading || (uiState.isOffline && !uiState.hasCachedData) ->
            ServersListSkeleton(modifier = modifier)
        uiState.hasWhitelistServers ->
            WhitelistMessage(
                text = stringResource(Res.string.servers_whitelist_no_matches),
                modifier = modifier
            )
        else ->
            WhitelistEmptyState(modifier = modifier)
    }
}

/**
 * Shown when there are no whitelist servers: a short message plus a smaller, muted explanation.
 */
@Composable
private fun WhitelistEmptyState(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.padding(horizontal = VpnScreenPadding.horizontal),
        verticalArrangement = Arrangement.spacedBy(VpnSpacing.sm)
    ) {
        Text(
            text = stringResource(Res.string.servers_whitelist_empty),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // This is the same description string that the explainer caption shows above a populated
        // list.
        Text(
            text = stringResource(Res.string.servers_whitelist_desc),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

@Composable
private fun WhitelistMessage(text: String, modifier: Modifier = Modifier) {
    // Uses full screen padding, since this text stands outside the padded lazy list.
    Text(
        text = text,
        modifier = modifier.padding(horizontal = VpnScreenPadding.horizontal),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium
    )
}

/** Caption above the whitelist groups: what whitelist servers are for. */
@Composable
private fun WhitelistOptimizingExplainer() {
    WhitelistCaption(stringResource(Res.string.servers_whitelist_desc))
}

/** Caption below the whitelist groups: when to use them. */
@Composable
private fun WhitelistFooterHint() {
    WhitelistCaption(stringResource(Res.string.servers_whitelist_apply_hint))
}

@Composable
private fun WhitelistCaption(text: String) {
    // The caption inset adds to the list's own content padding, and callers cannot pass a
    // modifier.
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = WhitelistCaptionInset),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}
