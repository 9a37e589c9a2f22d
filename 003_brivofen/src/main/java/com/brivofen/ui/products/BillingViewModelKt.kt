/*
 * Declares the billing path constants and a composable that gets the billing view model from the
 * UI graph.
 */
package com.brivofen.ui.products

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel

import com.brivofen.ui.di.LocalUiGraph

const val PAYMENT_SUCCESS_PATH = "/billing/success"

const val PAYMENT_FAIL_PATH = "/billing/fail"

private const val SUBSCRIPTION_STALE_AFTER_SECONDS = 60L

/**
 * Returns the [BillingViewModel] of the current ViewModelStoreOwner, created from the
 * repositories of the current UI graph.
 */
@Composable
fun rememberBillingViewModel(): BillingViewModel {
    val graph = LocalUiGraph.current
    // The initializer runs only when the owner has no BillingViewModel yet. Later recompositions
    // reuse that instance and keep the repositories captured when it was first created.
    return viewModel(
        initializer = {
            BillingViewModel(
                billingRepository = graph.billingRepository,
                authRepository = graph.authRepository,
                externalUrlOpener = graph.externalUrlOpener,
            )
        },
    )
}
