/*
 * When the running trial ends and how much of it is left. The trial's end comes from the
 * subscription's own trial window where the account has one, else from the local trial record.
 */
package com.brivofen.data.trial

import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlin.time.Instant

/** A subscription as [runningTrialEnd] reads it; the billing subscription provides it. */
interface TrialWindow {
    /** The end of the trial this subscription is, or null when it is no running trial. */
    val trialEnd: Instant?
}

/** The end of the trial running at [now], or null when none runs. */
fun runningTrialEnd(subscription: TrialWindow?, record: TrialRecord?, now: Instant): Instant? {
    val end = subscription?.trialEnd ?: record?.takeIf { it.status == TrialStatus.RUNNING }?.endsAt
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
