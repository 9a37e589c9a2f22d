/*
 * Renders the body of the servers screen for the selected filter. For COUNTRY it picks a phase
 * from the UI state and crossfades between a loading skeleton, a fatal-error view with retry, and
 * the server list. Other filters go to ServersSectionBody, which shows the multi-hop panel or the
 * whitelist panel. Each branch gets a full-size modifier padded by the given padding values, and
 * every retry path calls serversViewModel.refresh().
 */
package com.brivofen.ui.servers

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import com.brivofen.core.error.AppError
import com.brivofen.ui.components.ServersListSkeleton
import com.brivofen.ui.designsystem.AnimationConstants
import com.brivofen.ui.designsystem.LocalIsTv
import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.designsystem.VpnTheme
import com.brivofen.ui.multihop.MultiHopInlinePanel

@Composable
internal fun ServersListBody(
    uiState: ServersUiState,
    state: ServersListScreenState,
    serversViewModel: ServersViewModel,
    selectedFilter: ServersFilter,
    paddingValues: PaddingValues
) {
    val fatalError: AppError? = uiState.fatalError
    when (selectedFilter) {
        ServersFilter.COUNTRY -> {
            // The order of checks matters. Being offline wins over everything and shows the
            // skeleton, and an error replaces the list only when no cached data exists. For
            // example, isOffline false, fatalError set, hasCachedData true and isInitialLoading
            // false gives Content.
            val bodyPhase = when {
                uiState.isOffline -> ServersBodyPhase.Loading
                fatalError != null && !uiState.hasCachedData -> ServersBodyPhase.Error
                uiState.isInitialLoading -> ServersBodyPhase.Loading
                else -> ServersBodyPhase.Content
            }
            val reduced = LocalReducedMotion.current
            // The crossfade is keyed on the phase value, so only a phase change animates. It takes
            // 100 ms with reduced motion and 300 ms otherwise.
            Crossfade(
                targetState = bodyPhase,
                animationSpec = tween(
                    if (reduced) 100 else 300,
                    easing = AnimationConstants.Easings.out
                ),
                label = "servers_body_phase"
            ) { phase ->
                when (phase) {
                    ServersBodyPhase.Loading -> ServersListSkeleton(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(paddingValues)
                    )

                    ServersBodyPhase.Error -> FatalErrorContent(
                        fatalError = fatalError ?: AppError.Unknown("Unknown error"),
                        onRetry = { serversViewModel.refresh() },
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(paddingValues)
                    )

                    ServersBodyPhase.Content -> ServerListContent(
                        uiState = uiState,
                        state = state,
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(paddingValues)
                    )
                }
            }
        }

        else -> {
            // Keyed on the view model, so the same lambda instance is reused across recompositions
            // until the view model changes.
            val retryHandler = remember(serversViewModel) { { serversViewModel.refresh() } }
            ServersSectionBody(
                selectedFilter = selectedFilter,
                uiState = uiState,
                state = state,
                onRetry = retryHandler,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
            )
        }
    }
}

@Composable
private fun ServersSectionBody(
    selectedFilter: ServersFilter,
    uiState: ServersUiState,
    state: ServersListScreenState,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier
) {
    when (selectedFilter) {
        // The multi-hop panel receives only the modifier and two callbacks from screen state, not
        // uiState.
        ServersFilter.DOUBLE_VPN -> MultiHopInlinePanel(
            modifier = modifier,
            onConnected = state.onMultiHopConnected,
            onPremiumRequired = state.onPremiumRequired
        )

        ServersFilter.WHITELIST -> WhitelistPanel(
            uiState = uiState,
            state = state,
            onRetry = onRetry,
            modifier = modifier
        )

        // ServersListBody handles COUNTRY itself. This branch draws nothing and keeps the when
        // complete.
        ServersFilter.COUNTRY -> Unit
    }
}
