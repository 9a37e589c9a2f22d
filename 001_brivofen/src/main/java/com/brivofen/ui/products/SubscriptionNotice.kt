package com.brivofen.ui.products

/**
 * Deferred / edge subscription states that add a notice line under the overview.
 */
enum class SubscriptionNotice {
    /** Active but set to lapse at the period end. */
    Canceled,

    /** Billing retrying — access kept within a grace window. */
    Grace,

    /** A payment dispute is under review — access kept. */
    Disputed,
}
