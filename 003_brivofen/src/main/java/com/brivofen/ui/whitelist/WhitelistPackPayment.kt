/*
 * Connects whitelist pack purchases to the UI. The payment page opens in an external web view, and
 * its success or fail redirects and its closing are passed to WhitelistPackPurchases as
 * PaymentPageEvent values. isVerdict tells callers when the resulting PurchaseState has become
 * final. The ViewModel takes its repositories and URL opener from the LocalUiGraph of the current
 * composition.
 */
package com.brivofen.ui.whitelist

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel

import com.brivofen.data.billing.PurchaseState
import com.brivofen.data.billing.whitelist.PaymentPageEvent
import com.brivofen.data.billing.whitelist.WhitelistPackPurchases
import com.brivofen.data.billing.whitelist.WhitelistPacks
import com.brivofen.ui.di.LocalUiGraph
import com.brivofen.ui.platform.ExternalUrlOpener
import com.brivofen.ui.products.urlPathOf

/** True once the purchase has reached a final outcome: failed or activated. */
internal fun isVerdict(purchaseState: PurchaseState): Boolean =
    purchaseState is PurchaseState.Failed || purchaseState == PurchaseState.Activated

/**
 * Opens a pack's payment page in the [ExternalUrlOpener] web view and forwards its outcome to [purchases].
 * Navigations whose path starts with the billing success or fail path are reported and intercepted;
 * closing the page reports [PaymentPageEvent.CLOSED].
 */
internal fun openPackPaymentPage(
    opener: ExternalUrlOpener,
    purchases: WhitelistPackPurchases,
    url: String,
) {
    opener.openInWebView(
        url,
        { target ->
            val path = urlPathOf(target).lowercase()
            // Only the prefix is checked after lowercasing, so a path like "/Billing/Failed"
            // becomes "/billing/failed" and takes the fail branch; any other path returns false
            // and loads normally.
            when {
                path.startsWith("/billing/success") -> {
                    purchases.onPaymentPage(PaymentPageEvent.SUCCESS_REDIRECT)
                    true
                }
                path.startsWith("/billing/fail") -> {
                    purchases.onPaymentPage(PaymentPageEvent.FAIL_REDIRECT)
                    true
                }
                else -> false
            }
        },
        { purchases.onPaymentPage(PaymentPageEvent.CLOSED) },
    )
}

@Composable
fun rememberWhitelistPacksViewModel(packs: WhitelistPacks): WhitelistPacksViewModel {
    val graph = LocalUiGraph.current
    // The key is packs plus graph, so a new factory lambda is built only when either of them
    // changes.
    val initializer: CreationExtras.() -> WhitelistPacksViewModel = remember(packs, graph) {
        {
            WhitelistPacksViewModel(
                packs = packs,
                billingRepository = graph.billingRepository,
                authRepository = graph.authRepository,
                externalUrlOpener = graph.externalUrlOpener,
            )
        }
    }
    // The initializer runs only when the ViewModelStoreOwner has no WhitelistPacksViewModel yet;
    // otherwise the existing instance is returned.
    return viewModel(initializer = initializer)
}
