/*
 * Builds the redeem view model from the UI graph provided through composition.
 */
package com.brivofen.ui.install

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brivofen.ui.di.LocalUiGraph

@Composable
fun rememberRedeemViewModel(): RedeemViewModel {
    val graph = LocalUiGraph.current
    // Keyed on graph, so the initializer is rebuilt only when a different graph is provided.
    val initializer: CreationExtras.() -> RedeemViewModel = remember(graph) {
        { RedeemViewModel(graph.installCodesRepository, graph.deviceInfoSource) }
    }
    return viewModel(initializer = initializer)
}
