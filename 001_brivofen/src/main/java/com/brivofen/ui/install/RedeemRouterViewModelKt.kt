@file:JvmName("RedeemRouterViewModelKt")

package com.brivofen.ui.install

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brivofen.ui.di.LocalUiGraph

/** The owner for Redeem Router's shared navigation, scoped to the current ViewModelStoreOwner. */
@Composable
fun rememberRedeemRouterViewModel(): RedeemRouterViewModel {
    val graph = LocalUiGraph.current
    // The factory runs only if the owner holds no instance; later graph changes are ignored.
    return viewModel { RedeemRouterViewModel(graph.installCodeEvents) }
}
