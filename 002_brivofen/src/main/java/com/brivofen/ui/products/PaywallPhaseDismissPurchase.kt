/*
 * Adapts a bound view model into a no-argument callback that calls its dismissPurchase.
 */
package com.brivofen.ui.products

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [BillingViewModel.dismissPurchase]. */
internal class PaywallPhaseDismissPurchase(viewModel: Any?) :
    FunctionReferenceImpl(0, viewModel, BillingViewModel::class.java, "dismissPurchase", "dismissPurchase()V", 0),
    () -> Any? {
    /**
     * The receiver is cast on each call, so a receiver of the wrong type fails only here, not at
     * construction.
     */
    override fun invoke() {
        (receiver as BillingViewModel).dismissPurchase()
    }
}
