package com.brivofen.data.billing

import com.brivofen.core.error.AppError

/** The phase of a purchase, from the tap on "pay" to its verdict. */
sealed class PurchaseState {
    /** No purchase under way. */
    data object Idle : PurchaseState()

    /** The checkout request is in flight. */
    data object CheckingOut : PurchaseState()

    /** The payment page was issued and waits for the user to pay there. */
    data class AwaitingPayment(val paymentUrl: String) : PurchaseState()

    /** The payment page closed or redirected; the backend is being asked for the verdict. */
    data object Polling : PurchaseState()

    /** The backend has no verdict yet; the user may check again or come back later. */
    data object Processing : PurchaseState()

    /** A phase in which the purchase has made premium active; [storePurchase] when a store sold it. */
    interface PremiumActive {
        val storePurchase: Boolean
    }

    /** The purchase was paid (on the backend's payment page) and premium granted. */
    data object Activated : PurchaseState(), PremiumActive {
        override val storePurchase: Boolean get() = false
    }

    /** The purchase failed or was declined; [error] is null when the payment page reported the failure. */
    data class Failed(val error: AppError?) : PurchaseState()

    /** The purchase reached a final outcome: failed or activated. */
    val isVerdict: Boolean get() = this is Failed || this == Activated
}
