/*
 * Holds billing path and staleness constants, and builds a BillingViewModel from the UI graph in
 * the composition.
 */
package com.brivofen.ui.products

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brivofen.ui.di.LocalUiGraph

private const val PAYMENT_SUCCESS_PATH = "/billing/success"

private const val PAYMENT_FAIL_PATH = "/billing/fail"

// A subscription snapshot older than this is considered stale.
private const val SUBSCRIPTION_STALE_AFTER_SECONDS = 60L

@Composable
fun rememberBillingViewModel(): BillingViewModel {
    val graph = LocalUiGraph.current
    // The factory runs only when the owner has no stored BillingViewModel; recompositions reuse
    // that instance.
    return viewModel {
        BillingViewModel(
            graph.billingRepository,
            graph.authRepository,
            graph.externalUrlOpener,
        )
    }
}
