/*
 * Expiry reminders for a subscription that will not renew: one in-app notice per threshold
 * (7, 3 and 1 days left) and billing period. The store remembers, per period end, the last
 * threshold shown, so a renewed period with a new end starts over.
 */
package com.brivofen.data.billing

import com.brivofen.data.storage.PreferencesStore

/** Which reminder threshold, if any, is due for a subscription. */
object SubscriptionReminderPolicy {
    /** Days-left thresholds, widest first. */
    val thresholds: List<Int> = listOf(7, 3, 1)

    private const val SECONDS_PER_DAY = 86_400L

    /**
     * The tightest threshold the subscription has reached, when it is tighter than [lastShown];
     * null while premium is inactive, the subscription renews, its period end is unknown or past,
     * or that threshold was already shown.
     */
    fun dueThreshold(
        subscription: BillingSubscription,
        lastShown: Int?,
        nowEpochSeconds: Long = System.currentTimeMillis() / 1000,
    ): Int? {
        if (!subscription.isPremiumActive) return null
        if (subscription.autoRenew && !subscription.cancelAtPeriodEnd) return null
        val end = subscription.currentPeriodEndEpochSeconds
        if (end <= nowEpochSeconds) return null
        // Whole days left, counting a started day: 1 second left is 1 day.
        val daysLeft = (end - nowEpochSeconds + SECONDS_PER_DAY - 1) / SECONDS_PER_DAY
        val reached = thresholds.lastOrNull { daysLeft <= it } ?: return null
        return reached.takeIf { lastShown == null || it < lastShown }
    }
}

/** The last reminder threshold shown, kept per billing period end. */
class SubscriptionReminderStore(private val store: PreferencesStore) {

    /** The threshold last shown for the period ending at [periodEnd], or null. */
    fun lastShownThreshold(periodEnd: Long): Int? {
        val (end, threshold) = store.getString(KEY)?.split(':')?.takeIf { it.size == 2 } ?: return null
        return threshold.toIntOrNull()?.takeIf { end == periodEnd.toString() }
    }

    suspend fun markShown(periodEnd: Long, threshold: Int) {
        store.putString(KEY, "$periodEnd:$threshold")
    }

    private companion object {
        const val KEY = "billing_reminder_last_shown"
    }
}
