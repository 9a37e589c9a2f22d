/*
 * Gives composables a BillingViewModel built from the billing repository, auth repository and URL
 * opener in the UI dependency graph.
 */
package com.brivofen.ui.products

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brivofen.ui.di.LocalUiGraph

private const val PAYMENT_SUCCESS_PATH: String = "/billing/success"
private const val PAYMENT_FAIL_PATH: String = "/billing/fail"
private const val SUBSCRIPTION_STALE_AFTER_SECONDS: Long = 60

/**
 * Получает [BillingViewModel], созданную с зависимостями из DI-графа ui-модуля.
 */
@Composable
fun rememberBillingViewModel(): BillingViewModel {
    val graph = LocalUiGraph.current
    // The lambda runs only when the current owner's store has no instance yet, so later
    // recompositions reuse that same view model.
    return viewModel {
        BillingViewModel(
            billingRepository = graph.billingRepository,
            authRepository = graph.authRepository,
            externalUrlOpener = graph.externalUrlOpener,
        )
    }
}
