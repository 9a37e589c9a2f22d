package com.brivofen.ui.trial

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivofen.data.billing.SubscriptionOrigin
import com.brivofen.data.subscription.Tier
import com.brivofen.data.trial.TrialStatus
import com.brivofen.data.trial.TrialTimeLeft
import com.brivofen.data.trial.runningTrialEnd
import com.brivofen.data.trial.trialTimeLeft
import com.brivofen.ui.designsystem.LocalIsTv
import com.brivofen.ui.di.LocalUiGraph
import com.brivofen.ui.products.rememberLocalDateTime
import com.brivofen.ui.referral.withUnbreakableNumbers
import com.brivofen.ui.resources.Res
import com.brivofen.ui.scoped.LocalIsScoped
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

private const val MILLIS_PER_MINUTE = 60_000L

/**
 * The running trial's end, or null when there is no running trial to show — and always null on
 * TV/Scoped, where no trial status is rendered at all.
 */
@Composable
fun rememberRunningTrialEnd(): Instant? {
    // This returns before reading LocalUiGraph, so TV and Scoped never collect the repositories.
    if (LocalIsTv.current || LocalIsScoped.current) return null
    val graph = LocalUiGraph.current
    val subscription by graph.billingRepository.subscription.collectAsStateWithLifecycle()
    val trial by graph.trialRepository.state.collectAsStateWithLifecycle()
    return runningTrialEnd(subscription?.info?.subscription, trial.record, rememberMinuteClock())
}

/**
 * Whether the one-time expiry notice applies right now — the trial is over, the tier is confirmed
 * `FREE`, this expiry has not been closed, and the current subscription row (when there is one)
 * has the trial origin.
 *
 * On TV and in Scoped this is false without touching the graph.
 */
@Composable
fun rememberTrialEndedCardPending(): Boolean {
    if (LocalIsTv.current || LocalIsScoped.current) return false
    val graph = LocalUiGraph.current
    val trial by graph.trialRepository.state.collectAsStateWithLifecycle()
    val tier by graph.subscriptionSource.tier.collectAsStateWithLifecycle()
    val tierConfirmed by graph.subscriptionSource.tierConfirmed.collectAsStateWithLifecycle()
    val closedFor by graph.trialNoticeStore.endedClosedFor.collectAsStateWithLifecycle(initialValue = null)
    val subscription by graph.billingRepository.subscription.collectAsStateWithLifecycle()
    val rowOrigin = subscription?.info?.subscription?.origin
    // Only an ENDED record counts; a running or absent trial leaves endedAt null.
    val endedAt = trial.record?.takeIf { it.status == TrialStatus.ENDED }?.endsAt?.epochSeconds
    // closedFor holds the endsAt seconds of the expiry that was closed, so a later trial with a
    // different end shows the notice again. Without tierConfirmed, a not-yet-loaded tier could
    // read as FREE.
    return endedAt != null && tierConfirmed && tier is Tier.Free &&
        closedFor != endedAt &&
        (rowOrigin == null || rowOrigin == SubscriptionOrigin.TRIAL)
}

/** The current time, refreshed at each minute boundary. */
@Composable
private fun rememberMinuteClock(): Instant =
    produceState(Clock.System.now()) {
        while (true) {
            val now = Clock.System.now()
            // mod rather than rem keeps the offset in 0 until 60_000 even for a negative epoch. At
            // 12:00:42.300, missed is 42_300, so the delay is 17_700 ms and the next value lands
            // on 12:01:00.
            val missed = now.toEpochMilliseconds().mod(MILLIS_PER_MINUTE)
            delay(MILLIS_PER_MINUTE - missed)
            // The clock is read again after waking rather than computed as now plus the delay,
            // because delay may resume late.
            value = Clock.System.now()
        }
    }.value

/**
 * The running trial's time left, coarsened to the largest unit ("2 days" / "2 hours"), or the
 * trial title once it is over; refreshed at the minute boundary.
 */
@Composable
fun trialStatusText(endsAt: Instant): String {
    // Each call starts its own minute clock.
    val status = when (val left = trialTimeLeft(endsAt, rememberMinuteClock())) {
        is TrialTimeLeft.Days -> pluralStringResource(Res.plurals.trial_status_days, left.days, left.days)
        is TrialTimeLeft.Hours -> pluralStringResource(Res.plurals.trial_status_hours, left.hours, left.hours)
        TrialTimeLeft.Over -> stringResource(Res.string.trial_title)
    }
    return status.withUnbreakableNumbers()
}

/** The exact moment the trial ends, as a local date and time. */
@Composable
fun trialEndsAtText(endsAt: Instant): String =
    stringResource(Res.string.trial_ends_at, rememberLocalDateTime(endsAt.epochSeconds))
