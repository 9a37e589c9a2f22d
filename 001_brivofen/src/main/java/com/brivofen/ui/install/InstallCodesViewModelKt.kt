/*
 * Creates the install-codes view model from the two repositories and the app scope held by the
 * current UI graph.
 */
package com.brivofen.ui.install

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brivofen.ui.di.LocalUiGraph

@Composable
fun rememberInstallCodesViewModel(): InstallCodesViewModel {
    val graph = LocalUiGraph.current
    // The factory lambda runs only when no instance exists yet for the current ViewModel store
    // owner.
    return viewModel {
        InstallCodesViewModel(
            repository = graph.installCodesRepository,
            devicesRepository = graph.devicesRepository,
            appScope = graph.appScope,
        )
    }
}
