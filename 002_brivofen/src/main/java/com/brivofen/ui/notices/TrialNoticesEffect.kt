/*
 * Shows two in-app trial notices from composition: a one-time warning within 24 hours of a running
 * trial's end, and an ended card while an ended trial goes unpaid on a confirmed free tier. The
 * first effect waits on the wall clock, rechecks the live trial end and records the shown end in
 * trialNoticeStore. The second collects a combined flow of trial, tier and billing state. Both
 * kinds of notice are dismissed when this effect is disposed.
 */
package com.brivofen.ui.notices

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import com.brivofen.data.billing.SubscriptionOrigin
import com.brivofen.data.subscription.Tier
import com.brivofen.data.trial.TrialStatus
import com.brivofen.data.trial.runningTrialEnd
import com.brivofen.ui.di.LocalUiGraph
import com.brivofen.ui.di.UiGraph
import com.brivofen.ui.trial.rememberRunningTrialEnd
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.Instant
import kotlin.time.toDuration

@Composable
fun TrialNoticesEffect(center: InAppNoticeCenter, isLoggedIn: Boolean) {
    val graph = LocalUiGraph.current
    val runningEnd = rememberRunningTrialEnd()

    DisposableEffect(center) {
        // Runs when the composable leaves composition or center changes, so no trial notice stays
        // behind on the old center.
        onDispose { center.dismissIf { it is InAppNotice.TrialEnding || it is InAppNotice.TrialEnded } }
    }

    LaunchedEffect(center, graph, isLoggedIn, runningEnd) {
        val end = runningEnd?.takeIf { isLoggedIn }
        // Drops a warning for a different end, or any warning once logged out or no trial is
        // running.
        center.dismissIf { notice -> notice is InAppNotice.TrialEnding && (end == null || notice.endsAtEpochSeconds != end.epochSeconds) }
        if (end == null) return@LaunchedEffect
        // Wait until the ending window opens, re-reading the wall clock periodically.
        while (true) {
            // Example: end at 10:00 tomorrow and now 08:00 today gives 2h left, so it sleeps
            // min(2h, 15m) = 15m and checks again.
            val untilWindow = end - ENDING_NOTICE_WINDOW - Clock.System.now()
            if (untilWindow <= Duration.ZERO) break
            delay(minOf(untilWindow, WALL_CLOCK_RECHECK))
        }
        // The trial may have changed or been bought during the wait, so the live state must still
        // report this same end.
        if (graph.liveRunningTrialEnd() != end) return@LaunchedEffect

        val endSeconds = end.epochSeconds
        // Stops the warning from showing twice for one end, since the effect restarts on each
        // recomposition key change.
        if (graph.trialNoticeStore.endingShownFor() == endSeconds) {
            return@LaunchedEffect
        }
        graph.trialNoticeStore.markEndingShown(endSeconds)
        center.show(InAppNotice.TrialEnding(endSeconds))
    }

    LaunchedEffect(center, graph, isLoggedIn) {
        if (!isLoggedIn) {
            center.dismissIf { it is InAppNotice.TrialEnded }
            return@LaunchedEffect
        }
        graph.endedCard().collect { card ->
            card.boughtAfter?.let { graph.trialNoticeStore.markEndedClosed(it) }
            val owed = card.owedFor
            if (owed != null) {
                center.show(InAppNotice.TrialEnded(owed))
            } else {
                center.dismissIf { it is InAppNotice.TrialEnded }
            }
        }
    }
}

private fun UiGraph.liveRunningTrialEnd(): Instant? {
    val subscription = billingRepository.subscription.value?.info?.subscription
    return runningTrialEnd(subscription, trialRepository.state.value.record, Clock.System.now())
}

private val ENDING_NOTICE_WINDOW = 24.toDuration(DurationUnit.HOURS)

private val WALL_CLOCK_RECHECK = 15.toDuration(DurationUnit.MINUTES)

private fun UiGraph.endedCard(): Flow<EndedCard> =
    combine(
        trialRepository.state.map { state ->
            state.record?.takeIf { it.status == TrialStatus.ENDED }?.endsAt?.epochSeconds
        },
        subscriptionSource.tier,
        subscriptionSource.tierConfirmed,
        trialNoticeStore.endedClosedFor,
        billingRepository.subscription.map { it?.info?.subscription?.origin },
    ) { endedAt, tier, confirmed, closedFor, origin ->
        val open = endedAt?.takeIf { it != closedFor }
        // Ended trial not followed by a purchase on a confirmed free tier.
        val owedFor = open?.takeIf { tier is Tier.Free && confirmed && (origin == null || origin == SubscriptionOrigin.TRIAL) }
        // A paid subscription exists after the trial ended.
        val boughtAfter = open?.takeIf { origin == SubscriptionOrigin.PAYMENT }
        // Only distinct cards are passed on, so repeated upstream emissions do not re-show or
        // re-dismiss the notice.
        EndedCard(owedFor, boughtAfter)
    }.distinctUntilChanged()
