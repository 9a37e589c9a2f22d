/*
 * Wraps BillingViewModel's refresh and selectPlan as FunctionReferenceImpl objects, so each can be
 * passed as a plain lambda while keeping its receiver, name and JVM signature.
 */
package com.brivofen.ui.products

import kotlin.jvm.internal.FunctionReferenceImpl

internal object PaywallPeriodBlockSelectPlan {
    class RefreshReference(
        receiver: Any,
    ) : FunctionReferenceImpl(0, receiver, BillingViewModel::class.java, "refresh", "refresh()V", 0),
        () -> Any? {
        override fun invoke() = (receiver as BillingViewModel).refresh()
    }

    class SelectPlanReference(
        receiver: Any,
    ) : FunctionReferenceImpl(
            1,
            receiver,
            BillingViewModel::class.java,
            "selectPlan",
            "selectPlan(Ljava/lang/String;)V",
            0,
        ),
        (String) -> Any? {
        /**
         * The receiver must be a BillingViewModel. Any other type makes this cast throw
         * ClassCastException on invoke.
         */
        override fun invoke(p1: String) = (receiver as BillingViewModel).selectPlan(p1)
    }
}
