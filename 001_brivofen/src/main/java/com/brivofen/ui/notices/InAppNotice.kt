package com.brivofen.ui.notices

/**
 * The banner notices the app can show over the chrome.
 */
sealed interface InAppNotice {
    /** The subscription expires soon; carries the number of days remaining. */
    data class SubscriptionExpiry(val daysRemaining: Int) : InAppNotice

    /** A payment was confirmed; carries the active-until time in epoch seconds, or null when it is unknown. */
    data class PaymentSuccess(val activeUntilEpochSeconds: Long?) : InAppNotice

    /** Offline access has expired. Singleton. */
    data object OfflineAccessExpired : InAppNotice

}
