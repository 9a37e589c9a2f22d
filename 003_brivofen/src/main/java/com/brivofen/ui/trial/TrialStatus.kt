/*
 * Composable helpers turn trial, subscription and tier state into UI values. They read their
 * inputs from LocalUiGraph repositories through lifecycle-aware flow collection. TV and scoped
 * sessions are short-circuited first. Time-based results use a minute clock, so they are
 * recomputed at each minute boundary.
 */
package com.brivofen.ui.trial

import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivofen.data.subscription.Tier
import com.brivofen.data.trial.TrialStatus
import com.brivofen.data.trial.TrialTimeLeft
import com.brivofen.data.trial.runningTrialEnd
import com.brivofen.data.trial.trialTimeLeft
import com.brivofen.data.billing.SubscriptionOrigin
import com.brivofen.ui.designsystem.LocalIsTv
import com.brivofen.ui.di.LocalUiGraph
import com.brivofen.ui.products.rememberLocalDateTime
import com.brivofen.ui.referral.withUnbreakableNumbers
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.trial_ends_at
import com.brivofen.ui.resources.trial_status_days
import com.brivofen.ui.resources.trial_status_hours
import com.brivofen.ui.resources.trial_title
import com.brivofen.ui.scoped.LocalIsScoped
import kotlinx.coroutines.delay
import kotlin.time.Clock
import kotlin.time.Instant
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

/** The running trial's end instant; null outside a running trial. */
@Composable
fun rememberRunningTrialEnd(): Instant? {
    // No trial end is reported on TV.
    if (LocalIsTv.current) return null
    // A scoped session holds no trial.
    if (LocalIsScoped.current) return null
    val graph = LocalUiGraph.current
    val snap = graph.billingRepository.subscription.collectAsStateWithLifecycle().value
    val trial = graph.trialRepository.state.collectAsStateWithLifecycle().value
    // The subscription and the local trial record are both passed, with the minute clock's time,
    // so the result is re-evaluated each minute.
    return runningTrialEnd(snap?.info?.subscription, trial.record, rememberMinuteClock())
}

/** True while a trial is running for purchase purposes. On TV only the subscription's own
 *  trial window counts (the local trial record is ignored), and never in a scoped session. */
@Composable
fun rememberTrialRunningForPurchase(): Boolean {
    // Off TV this delegates entirely, including the scoped check made inside
    // rememberRunningTrialEnd.
    if (!LocalIsTv.current) return rememberRunningTrialEnd() != null
    val graph = LocalUiGraph.current
    val snap = graph.billingRepository.subscription.collectAsStateWithLifecycle().value
    // Passing null instead of the trial record leaves only the subscription's own trial window to
    // decide.
    val end = runningTrialEnd(snap?.info?.subscription, null, rememberMinuteClock())
    return end != null && !LocalIsScoped.current
}

/** Localized time left in the trial, with its numbers kept unbreakable. */
@Composable
fun trialStatusText(endsAt: Instant): String = when (val left = trialTimeLeft(endsAt, rememberMinuteClock())) {
    is TrialTimeLeft.Days -> pluralStringResource(Res.plurals.trial_status_days, left.days, left.days)
    is TrialTimeLeft.Hours -> pluralStringResource(Res.plurals.trial_status_hours, left.hours, left.hours)
    // Once no time is left, the plain trial title is shown instead of a count.
    TrialTimeLeft.Over -> stringResource(Res.string.trial_title)
}.withUnbreakableNumbers()

/** The running trial's end date and time as localized text. */
@Composable
fun trialEndsAtText(endsAt: Instant): String =
    stringResource(Res.string.trial_ends_at, rememberLocalDateTime(endsAt.epochSeconds))

/** True once the trial has ended on a confirmed free tier, while the 'trial ended' card has not
 *  been closed for that trial and no subscription of another origin is present. */
@Composable
fun rememberTrialEndedCardPending(): Boolean {
    if (LocalIsTv.current || LocalIsScoped.current) return false
    val graph = LocalUiGraph.current
    val trial = graph.trialRepository.state.collectAsStateWithLifecycle().value
    val tier = graph.subscriptionSource.tier.collectAsStateWithLifecycle().value
    val tierConfirmed = graph.subscriptionSource.tierConfirmed.collectAsStateWithLifecycle().value
    // Until the store emits, this is null, and null never equals a non-null ended time, so this
    // check alone does not hold the card back.
    val closedFor = graph.trialNoticeStore.endedClosedFor.collectAsStateWithLifecycle(initialValue = null).value
    val origin = graph.billingRepository.subscription.collectAsStateWithLifecycle().value
        ?.info?.subscription?.origin
    // Only an ENDED record yields a value, and its end time in epoch seconds identifies that trial
    // when compared with closedFor.
    val endedAt = trial.record?.takeIf { it.status == TrialStatus.ENDED }?.endsAt?.epochSeconds
    // Comparing with true treats a null or false confirmation as unconfirmed.
    return endedAt != null && tierConfirmed == true && tier is Tier.Free && closedFor != endedAt &&
        (origin == null || origin == SubscriptionOrigin.TRIAL)
}

/** The clock's tick length. */
private const val MILLIS_PER_MINUTE = 60_000L

/** The current time, refreshed at each minute boundary. */
@Composable
private fun rememberMinuteClock(): Instant {
    // Seeded with the current time so the first composition has a value; each caller runs its own
    // producer, cancelled when it leaves composition.
    return produceState(Clock.System.now()) {
        while (true) {
            val now = Clock.System.now().toEpochMilliseconds()
            // For example, 12,345 ms past a minute gives a delay of 47,655 ms, waking on the
            // boundary; exactly on a boundary, mod is 0 and it waits a full minute.
            delay(MILLIS_PER_MINUTE - now.mod(MILLIS_PER_MINUTE))
            value = Clock.System.now()
        }
    }.value
}
