package com.brivofen.ui.notices

// Notices shown in-app. PaymentSuccess is transient; all others are sticky.
internal sealed interface InAppNotice {
    data class TrialEnding(
        val endsAtEpochSeconds: Long,
    ) : InAppNotice

    /**
     * Carries the same end time as TrialEnding. Closing it by hand records that time in the trial
     * notice store.
     */
    data class TrialEnded(
        val endsAtEpochSeconds: Long,
    ) : InAppNotice

    data object OfflineAccessExpired : InAppNotice

    data class SubscriptionExpiry(
        val daysRemaining: Int,
    ) : InAppNotice

    /** Purchase confirmed. `activeUntilEpochSeconds` is null when unknown. */
    data class PaymentSuccess(
        val activeUntilEpochSeconds: Long?,
    ) : InAppNotice
}
