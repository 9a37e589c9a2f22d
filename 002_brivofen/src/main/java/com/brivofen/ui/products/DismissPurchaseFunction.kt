/*
 * Wraps a receiver as a zero-argument callable that casts it to BillingViewModel and calls
 * dismissPurchase when invoked.
 */
package com.brivofen.ui.products

import kotlin.jvm.internal.FunctionReferenceImpl

private class DismissPurchaseFunction(
    receiver: Any,
) : FunctionReferenceImpl(0, receiver, BillingViewModel::class.java, "dismissPurchase", "dismissPurchase()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (receiver as BillingViewModel).dismissPurchase()
    }
}
