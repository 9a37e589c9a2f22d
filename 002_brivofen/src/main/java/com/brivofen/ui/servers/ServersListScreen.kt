/*
 * Shows the servers list by collecting the view model's UI state, keeping the chosen filter in
 * saveable state, and passing both to a top bar and a body inside a Scaffold. The top bar changes
 * the filter through a callback, and the screen state can also push a filter through a request
 * token.
 */
package com.brivofen.ui.servers

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivofen.data.realdelay.RealDelayDemand

@Composable
fun ServersListScreen(
    modifier: Modifier = Modifier,
    serversViewModel: ServersViewModel = serversViewModel(),
    state: ServersListScreenState = ServersListScreenState(),
) {
    val uiState by serversViewModel.uiState.collectAsStateWithLifecycle()
    // The filter survives configuration changes and starts on COUNTRY.
    var selectedFilter by rememberSaveable { mutableStateOf(ServersFilter.COUNTRY) }

    RealDelayDemandEffect(
        viewModel = serversViewModel,
        demand = RealDelayDemand.ACTIVE,
        active = state.isActive,
    )
    LaunchedEffect(state.filterRequestToken) {
        // The effect is keyed on the token, so asking again for the same filter still applies it.
        // A token of zero or below is ignored, and so is a null requested filter.
        if (state.filterRequestToken > 0) {
            state.requestedFilter?.let { selectedFilter = it }
        }
    }

    // The effect is keyed on both values, so onWhitelistTabShown runs again each time the
    // whitelist tab is selected or the screen becomes active with it selected.
    LaunchedEffect(selectedFilter, state.isActive) {
        if (selectedFilter == ServersFilter.WHITELIST && state.isActive) {
            serversViewModel.onWhitelistTabShown()
        }
    }

    // imePadding keeps the content above the on-screen keyboard.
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
            state = state,
            serversViewModel = serversViewModel,
            uiState = uiState,
            selectedFilter = selectedFilter,
            paddingValues = paddingValues,
        )
    }
}
