/*
 * Wraps a receiver as a zero-argument function that casts it to StoreBilling and calls
 * checkStatus, so other receiver types fail on invoke.
 */
package com.brivofen.ui.products

import com.brivofen.data.billing.googleplay.StoreBilling
import kotlin.jvm.internal.FunctionReferenceImpl

private class CheckStatusFunction(
    receiver: Any,
) : FunctionReferenceImpl(0, receiver, StoreBilling::class.java, "checkStatus", "checkStatus()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (receiver as StoreBilling).checkStatus()
    }
}
