/*
 * Creates the redeem ViewModel inside Compose, taking its repository and device info source from
 * the UI graph held in a composition local.
 */
@file:JvmName("RedeemViewModelKt")

package com.brivofen.ui.install

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.brivofen.ui.di.LocalUiGraph

/** Resolves the redeem screen's ViewModel from the active UI graph. */
@Composable
fun rememberRedeemViewModel(): RedeemViewModel {
    val graph = LocalUiGraph.current
    return viewModel(
        factory = viewModelFactory {
            // The initializer runs only when the current owner has no RedeemViewModel yet, so
            // later recompositions reuse the existing instance and its captured graph.
            initializer {
                RedeemViewModel(
                    repository = graph.installCodesRepository,
                    deviceInfoSource = graph.deviceInfoSource,
                )
            }
        },
    )
}
