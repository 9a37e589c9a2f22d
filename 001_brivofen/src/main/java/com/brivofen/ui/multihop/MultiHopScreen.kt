/*
 * Renders the multi-hop panel. It collects the view model's UI state, crossfades between error,
 * loading and content phases, and hosts the wizard and confirm sheets beside them. Most user
 * actions go straight to view model methods. Connecting always runs through the VPN session gate,
 * so viewModel.connect is called from inside ensurePrepared's callback. Tapping a saved or
 * recommended pair first records that selection and then connects, so the selection must be in
 * place before connect runs.
 */
package com.brivofen.ui.multihop

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brivofen.core.error.AppErrorView
import com.brivofen.ui.designsystem.AnimationConstants
import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.designsystem.VpnScreenPadding
import com.brivofen.ui.di.LocalUiGraph
import com.brivofen.ui.multihop.components.MultiHopConfirmSheet
import com.brivofen.ui.multihop.components.MultiHopPairsContent
import com.brivofen.ui.multihop.components.MultiHopWizardSheet
import com.brivofen.ui.platform.rememberVpnSessionGate

@Composable
fun MultiHopInlinePanel(
    modifier: Modifier = Modifier,
    onConnected: () -> Unit = {},
    onPremiumRequired: () -> Unit = {},
    viewModel: MultiHopViewModel = multiHopViewModel(),
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val sessionGate = rememberVpnSessionGate()
    // Wrapped in rememberUpdatedState so the long-lived collector below always calls the newest
    // onConnected without restarting.
    val latestOnConnected = rememberUpdatedState(onConnected)

    // Keyed on Unit, so collection starts once when the panel enters composition and is cancelled
    // when it leaves.
    LaunchedEffect(Unit) {
        viewModel.connectedEvent.collect { latestOnConnected.value() }
    }

    // Connects only once the VPN session has been prepared.
    val onConnectClick = remember(sessionGate, viewModel) {
        {
            sessionGate.ensurePrepared {
                viewModel.connect()
            }
        }
    }

    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The full-screen Error and Loading phases apply only while no countries are loaded. For
        // example, isLoading true with 20 countries already present still shows Content.
        val phase = when {
            // Error is checked first, so an error alongside isLoading with an empty country list
            // shows Error.
            uiState.error != null && uiState.countries.isEmpty() -> MultiHopPhase.Error
            uiState.isLoading && uiState.countries.isEmpty() -> MultiHopPhase.Loading
            else -> MultiHopPhase.Content
        }
        val reducedMotion = LocalReducedMotion.current
        // Reduced motion shortens the fade from 300 ms to 100 ms but does not remove it.
        Crossfade(
            targetState = phase,
            animationSpec = tween(
                durationMillis = if (reducedMotion) 100 else 300,
                easing = AnimationConstants.Easings.out,
            ),
            label = "multihop-phase",
        ) { target ->
            when (target) {
                MultiHopPhase.Error -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // uiState comes from the outer scope. While Crossfade fades this phase out,
                    // error may already be null, and the box then renders nothing.
                    uiState.error?.let { error ->
                        AppErrorView(
                            error = error,
                            modifier = Modifier.padding(horizontal = VpnScreenPadding.horizontal()),
                            onRetry = viewModel::loadCountries,
                        )
                    }
                }
                MultiHopPhase.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                MultiHopPhase.Content -> MultiHopPairsContent(
                    pairs = uiState.pairs,
                    recommended = uiState.recommended,
                    savedPairEstimates = uiState.savedPairEstimates,
                    onCreateClick = viewModel::openWizard,
                    onPairClick = { pair ->
                        viewModel.selectSavedPair(pair)
                        onConnectClick()
                    },
                    onPairDelete = { pair -> viewModel.deletePair(pair.id) },
                    onPairFavoriteToggle = viewModel::toggleFavorite,
                    onRecommendedClick = { pair ->
                        viewModel.selectRecommendedPair(pair)
                        onConnectClick()
                    },
                )
            }
        }
    }

    // Drawn outside the Box, so the wizard is shown regardless of the current phase; its
    // visibility follows wizardStep.
    MultiHopWizardSheet(
        step = uiState.wizardStep,
        countries = uiState.countries,
        pendingEntry = uiState.pendingEntry,
        onDismiss = viewModel::closeWizard,
        onBack = viewModel::backToStep1,
        onSelectEntry = viewModel::selectWizardEntry,
        onSelectExit = viewModel::selectWizardExit,
        onLockedCountry = onPremiumRequired,
    )

    // Both dismissing and "view list" only close the sheet, while onConnect uses the same gated
    // connect as pair taps.
    MultiHopConfirmSheet(
        visible = uiState.showConfirm,
        entryCountry = uiState.entryCountry,
        exitCountry = uiState.exitCountry,
        onConnect = onConnectClick,
        onDismiss = viewModel::closeConfirm,
        onViewList = viewModel::closeConfirm,
    )
}

@Composable
fun multiHopViewModel(): MultiHopViewModel {
    val graph = LocalUiGraph.current
    // The factory lambda runs only when no MultiHopViewModel exists for the current owner, so the
    // graph's dependencies are captured at first creation.
    return viewModel {
        MultiHopViewModel(
            serverRepository = graph.serverRepository,
            pairRepository = graph.multiHopPairRepository,
            vpnController = graph.vpnController,
            mapAnimationManager = graph.mapAnimationManager,
            latencyTracker = graph.serverLatencyTracker,
            subscriptionSource = graph.subscriptionSource,
        )
    }
}
