package com.brivofen.ui.devices

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brivofen.ui.di.LocalUiGraph

private const val STALE_AFTER_SECONDS = 60L

/**
 * View-model built off the DI graph with no `SavedStateHandle`; the initializer is
 * remembered per graph instance.
 */
@Composable
fun rememberMyDevicesViewModel(): MyDevicesViewModel {
    val graph = LocalUiGraph.current
    // Keyed on the graph, so a different graph yields a fresh initializer lambda; viewModel() only
    // runs it when the store has no instance yet.
    val initializer: CreationExtras.() -> MyDevicesViewModel = remember(graph) {
        { MyDevicesViewModel(graph.devicesRepository) }
    }
    return viewModel(initializer = initializer)
}
