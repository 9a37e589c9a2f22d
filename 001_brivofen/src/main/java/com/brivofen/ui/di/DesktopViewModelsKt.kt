/*
 * Supplies the shared main and auth view-models to desktop composables, building each through
 * DesktopUiGraph and keeping it in the process-wide DesktopViewModels store.
 */
package com.brivofen.ui.di

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brivofen.ui.auth.SharedAuthViewModel
import com.brivofen.ui.main.SharedMainViewModel

/**
 * Desktop view-models for the shared `ui` sources, built off [DesktopUiGraph] and stored in
 * [DesktopViewModels].
 */
@Composable
fun desktopMainViewModel(): SharedMainViewModel {
    // The initializer only runs when the store has no view-model of this type.
    val initializer: CreationExtras.() -> SharedMainViewModel = remember {
        { DesktopUiGraph.createSharedMainViewModel() }
    }
    // Naming DesktopViewModels shares one instance across callers, beyond the composition.
    return viewModel(viewModelStoreOwner = DesktopViewModels, initializer = initializer)
}

@Composable
fun desktopAuthViewModel(): SharedAuthViewModel {
    val initializer: CreationExtras.() -> SharedAuthViewModel = remember {
        { DesktopUiGraph.createSharedAuthViewModel() }
    }
    return viewModel(viewModelStoreOwner = DesktopViewModels, initializer = initializer)
}
