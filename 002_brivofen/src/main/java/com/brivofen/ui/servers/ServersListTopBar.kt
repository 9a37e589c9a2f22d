package com.brivofen.ui.servers

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivofen.ui.components.BackTopAppBar
import com.brivofen.ui.components.VpnSearchBar
import com.brivofen.ui.designsystem.VpnScreenPadding
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.search_placeholder
import com.brivofen.ui.resources.servers_countries
import org.jetbrains.compose.resources.stringResource

/**
 * Top bar for the servers list: title with the re-ping and sort actions, search field, filter
 * chips, and a legend for every tab except Double VPN.
 */
@Composable
internal fun ServersListTopBar(
    serversViewModel: ServersViewModel,
    state: ServersListScreenState,
    selectedFilter: ServersFilter,
    onFilterSelected: (ServersFilter) -> Unit,
) {
    // Collection pauses while the lifecycle is below STARTED.
    val searchQuery by serversViewModel.searchQuery.collectAsStateWithLifecycle()

    // Focus the search field whenever a new positive focus token arrives
    val searchFocusRequester = remember { FocusRequester() }
    // Keyed on the token value, so the effect reruns only when the token changes; emitting the
    // same value twice will not refocus.
    LaunchedEffect(state.focusSearchToken) {
        if (state.focusSearchToken > 0) {
            // requestFocus throws if the requester is not attached to a focusable yet; the failure
            // is swallowed and not retried until the next token.
            runCatching { searchFocusRequester.requestFocus() }
        }
    }

    Column {
        BackTopAppBar(
            title = stringResource(Res.string.servers_countries),
            onBack = null,
            actions = { ServersTopBarActions(serversViewModel) },
        )

        VpnSearchBar(
            query = searchQuery,
            onQueryChange = serversViewModel::updateSearchQuery,
            placeholder = stringResource(Res.string.search_placeholder),
            modifier = Modifier.padding(
                horizontal = VpnScreenPadding.horizontal(),
                vertical = VpnSpacing.xs,
            ),
            shape = MaterialTheme.shapes.small,
            focusRequester = searchFocusRequester,
        )

        // Chip that takes focus on entry, when an entry focus requester is given
        val entry = state.entryFocusRequester?.let { focusRequester ->
            ChipEntry(
                filter = state.requestedFilter ?: ServersFilter.COUNTRY,
                requester = focusRequester,
            )
        }
        // With no entry requester, entry is null; otherwise the entry chip targets the requested
        // filter, or COUNTRY when none is requested.
        ServersFilterChips(
            selected = selectedFilter,
            onSelected = onFilterSelected,
            entry = entry,
        )

        // Color legend row (hidden for the Double VPN tab)
        if (selectedFilter != ServersFilter.DOUBLE_VPN) {
            ServersLegendRow(
                serversViewModel = serversViewModel,
                selectedFilter = selectedFilter,
            )
        }
    }
}
