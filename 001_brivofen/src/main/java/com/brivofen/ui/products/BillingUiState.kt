package com.brivofen.ui.products

import com.brivofen.core.error.AppError
import com.brivofen.data.billing.BillingPlan
import com.brivofen.data.billing.PaymentOption
import com.brivofen.data.billing.SubscriptionInfo

/** What the billing view renders. */
data class BillingUiState(
    val plansLoading: Boolean = false,
    val plans: List<BillingPlan> = emptyList(),
    /** The latest plan-fetch failure (display-only). */
    val plansError: AppError? = null,
    /** The plan chosen for purchase, by [BillingPlan.id]; null before the user
     *  picks one. */
    val selectedPlanId: String? = null,
    /** The current subscription; null before it is known. */
    val subscription: SubscriptionInfo? = null,
    val subscriptionLoading: Boolean = false,
    val subscriptionError: AppError? = null,
    /** The payment page URL to resume; null when there is none. */
    val resumePaymentUrl: String? = null,
    /** Whether the "choose payment method" picker sheet is showing. */
    val methodPickerVisible: Boolean = false,
    /** Payment options that are currently unavailable. */
    val unavailablePaymentOptions: Set<PaymentOption> = emptySet(),
)
