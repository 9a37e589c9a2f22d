package com.brivofen.ui.notices

/**
 * A message shown over the current screen. Which one is visible is decided by
 * [InAppNoticeCenter].
 */
sealed interface InAppNotice {

    /**
     * The payment went through. [activeUntilEpochSeconds] is the date the
     * subscription runs until, when there is one to name; [storePurchase],
     * [onWebsite] and [whitelistTraffic] pick what else the notice says.
     */
    data class PaymentSuccess(
        val activeUntilEpochSeconds: Long?,
        val storePurchase: Boolean = false,
        val onWebsite: Boolean = false,
        val whitelistTraffic: Boolean = false,
    ) : InAppNotice

    /**
     * The payment is being confirmed. It is never deferred behind another
     * notice; see [InAppNoticeCenter.show].
     */
    data object PaymentChecking : InAppNotice

    /** Still subscribed, but only for [daysRemaining] more days. */
    data class SubscriptionExpiry(val daysRemaining: Int) : InAppNotice

    /** Offline access has run out. */
    data object OfflineAccessExpired : InAppNotice

    /** The free trial runs until this instant. */
    data class TrialEnding(val endsAtEpochSeconds: Long) : InAppNotice

    /** The free trial ran out at this instant. */
    data class TrialEnded(val endsAtEpochSeconds: Long) : InAppNotice
}
