/*
 * Suspends until the repository's server flow emits a non-empty list, then returns that list.
 */
package com.brivofen.ui.products

import com.brivofen.data.VpnServer
import com.brivofen.ui.di.UiGraph
import kotlinx.coroutines.flow.first

private suspend fun loadServers(graph: UiGraph): List<VpnServer> = graph.serverRepository.observeServers().first { it.isNotEmpty() }
