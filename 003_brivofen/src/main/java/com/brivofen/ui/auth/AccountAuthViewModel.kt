/*
 * Creates the account auth view model from the current UI graph's auth repository.
 */
package com.brivofen.ui.auth

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brivofen.ui.di.LocalUiGraph

@Composable
fun rememberAccountAuthViewModel(): AccountAuthViewModel {
    val graph = LocalUiGraph.current
    // The initializer runs only when no instance exists yet for this owner.
    return viewModel(
        initializer = {
            AccountAuthViewModel(graph.authRepository)
        },
    )
}
