/*
 * Gets the auth view model from the current ViewModel store, building it from the UI graph's auth
 * repository.
 */
package com.brivofen.ui.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brivofen.ui.di.LocalUiGraph

@Composable
fun rememberAccountAuthViewModel(): AccountAuthViewModel {
    val graph = LocalUiGraph.current
    // An instance already in the store is returned without running this initializer.
    return viewModel(initializer = remember<CreationExtras.() -> AccountAuthViewModel>(graph) { { AccountAuthViewModel(graph.authRepository) } })
}
