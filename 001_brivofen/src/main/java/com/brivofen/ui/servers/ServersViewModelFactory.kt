/*
 * Provides the servers screen's ViewModel from Compose by reading the dependency graph from a
 * composition local and passing its members to the ServersViewModel constructor, in the order that
 * constructor takes them.
 */
package com.brivofen.ui.servers

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel

import com.brivofen.ui.di.UiGraph
import com.brivofen.ui.di.LocalUiGraph

/**
 * Returns the [ServersViewModel] of the current ViewModelStoreOwner, creating it from the
 * composition-local [UiGraph] dependencies.
 */
@Composable
fun serversViewModel(): ServersViewModel {
    val graph: UiGraph = LocalUiGraph.current
    // The initializer runs only when the current owner has no stored instance, so later calls
    // return that instance and ignore any newer graph.
    return viewModel(
        initializer = {
            ServersViewModel(
                graph.networkMonitor,
                graph.serverRepository,
                graph.serverLatencyTracker,
                graph.connectionCandidatePlanner,
                graph.countryProvider,
                graph.workingSetRepository,
                graph.protocolPreferences,
                graph.subscriptionSource,
                graph.appScope,
                graph.realDelay,
                graph.openFlux,
                graph.whitelistBypassRows,
                graph.xdriveRows,
                graph.whitelistQuota,
            )
        },
    )
}
