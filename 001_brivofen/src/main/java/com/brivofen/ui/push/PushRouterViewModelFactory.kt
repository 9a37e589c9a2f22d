package com.brivofen.ui.push

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brivofen.ui.di.LocalUiGraph

/**
 * Remembers [PushRouterViewModel], built from the tap events and auth state of the current
 * [LocalUiGraph]. Falls back to [NoPushTapEvents] when the graph has no push wiring.
 */
@Composable
fun rememberPushRouterViewModel(): PushRouterViewModel {
    val graph = LocalUiGraph.current
    val bus = graph.push?.taps ?: NoPushTapEvents
    val authRepository = graph.authRepository
    // The factory runs only when no stored instance exists, so later graph changes don't reach an
    // existing view model.
    return viewModel {
        PushRouterViewModel(
            bus,
            authRepository.isLoggedIn,
            authRepository.isTokenCacheReady,
        )
    }
}
