/*
 * Provides a TvDeviceAuthViewModel for the current ViewModel store owner, built from the device
 * auth repository read off LocalUiGraph.
 */
package com.brivofen.ui.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brivofen.ui.di.LocalUiGraph

@Composable
fun rememberTvDeviceAuthViewModel(): TvDeviceAuthViewModel {
    val graph = LocalUiGraph.current
    // Throws IllegalArgumentException during composition when the graph has no repository.
    val repository =
        requireNotNull(graph.deviceAuthRepository) {
            "TvDeviceAuthLoginScreen requires UiGraph.deviceAuthRepository"
        }
    // Rebuild the initializer only when the repository instance changes.
    val initializer: CreationExtras.() -> TvDeviceAuthViewModel =
        remember(repository) { { TvDeviceAuthViewModel(repository) } }
    // An existing ViewModel for this owner is reused, so the initializer runs only on first
    // creation.
    return viewModel(initializer = initializer)
}
