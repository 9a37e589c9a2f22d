/*
 * When the running trial ends and how much of it is left. The trial's end comes from the
 * subscription's own trial window where the account has one, else from the local trial record.
 */
package com.brivofen.data.trial

import com.brivofen.data.billing.BillingSubscription
import com.brivofen.data.billing.SubscriptionOrigin
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlin.time.Instant

/**
 * The end of the trial running at [now], or null when none runs. A premium subscription that
 * comes from a trial ends with its current period (else its premium-until time).
 */
fun runningTrialEnd(subscription: BillingSubscription?, record: TrialRecord?, now: Instant): Instant? {
    val subscriptionEnd = subscription?.takeIf { it.origin == SubscriptionOrigin.TRIAL && it.premiumActive }
        ?.let { it.currentPeriodEndEpochSeconds.takeIf { end -> end > 0L } ?: it.premiumUntilEpochSeconds }
        ?.takeIf { it > 0L }
        ?.let(Instant::fromEpochSeconds)
    val end = subscriptionEnd ?: record?.takeIf { it.status == TrialStatus.RUNNING }?.endsAt
    return end?.takeIf { it > now }
}

sealed interface TrialTimeLeft {
    data class Days(val days: Int) : TrialTimeLeft
    data class Hours(val hours: Int) : TrialTimeLeft
    data object Over : TrialTimeLeft
}

/**
 * Whole hours left, rounded up, while at most a day is left; whole days, rounded up, beyond that.
 * For example 30 minutes give 1 hour, 24 hours give 24 hours, 25 hours give 2 days.
 */
fun trialTimeLeft(endsAt: Instant, now: Instant): TrialTimeLeft {
    val left = endsAt - now
    if (!left.isPositive()) return TrialTimeLeft.Over
    val hours = ((left.inWholeSeconds + 1.hours.inWholeSeconds - 1) / 1.hours.inWholeSeconds).toInt()
    if (hours <= 24) return TrialTimeLeft.Hours(hours)
    return TrialTimeLeft.Days(((left.inWholeSeconds + 1.days.inWholeSeconds - 1) / 1.days.inWholeSeconds).toInt())
}
