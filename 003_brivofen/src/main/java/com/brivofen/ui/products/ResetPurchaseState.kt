/*
 * Wraps a BillingRepository so that invoking this object with no arguments calls
 * resetPurchaseState on that repository.
 */
package com.brivofen.ui.products

import com.brivofen.data.billing.BillingRepository

/**
 * Bound reference to [BillingRepository.resetPurchaseState], handed out where a
 * plain `() -> Unit` is expected.
 */
private class ResetPurchaseState(
    private val receiver: BillingRepository
) : Function0<Unit> {
    override fun invoke() {
        receiver.resetPurchaseState()
    }
}
