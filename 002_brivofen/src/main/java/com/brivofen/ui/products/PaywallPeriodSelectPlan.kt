/*
 * Adapts a bound view model into a (String) -> Any? callback that forwards each plan id to its
 * selectPlan.
 */
package com.brivofen.ui.products

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [BillingViewModel.selectPlan]. */
internal class PaywallPeriodSelectPlan(viewModel: Any?) :
    FunctionReferenceImpl(1, viewModel, BillingViewModel::class.java, "selectPlan", "selectPlan(Ljava/lang/String;)V", 0),
    (String) -> Any? {
    /**
     * The receiver is cast on each call, so a receiver that is not a BillingViewModel fails only
     * here.
     */
    override fun invoke(planId: String) {
        (receiver as BillingViewModel).selectPlan(planId)
    }
}
