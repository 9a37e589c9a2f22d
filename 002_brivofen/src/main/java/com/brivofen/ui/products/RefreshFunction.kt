/*
 * Zero-argument callable that casts its receiver to BillingViewModel and calls refresh on each
 * invoke.
 */
package com.brivofen.ui.products

import kotlin.jvm.internal.FunctionReferenceImpl

private class RefreshFunction(
    receiver: Any,
) : FunctionReferenceImpl(0, receiver, BillingViewModel::class.java, "refresh", "refresh()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (receiver as BillingViewModel).refresh()
    }
}
