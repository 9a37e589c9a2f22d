package com.brivofen.ui.notices

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.brivofen.data.workingset.EntitlementTicket
import com.brivofen.ui.di.LocalUiGraph
import kotlin.time.Clock
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Tracks the current ticket's deadline and shows the offline-access-expired notice
 * once it has lapsed; dismisses that notice while a ticket is still valid.
 */
@Composable
fun OfflineAccessNoticeEffect(center: InAppNoticeCenter) {
    val graph = LocalUiGraph.current
    val workingSet = graph.workingSetRepository.state

    LaunchedEffect(center, workingSet) {
        // Because collection uses collectLatest, a new ticket cancels any wait still pending for
        // the previous one.
        workingSet
            .map { it.ticket }
            .distinctUntilChanged()
            .collectLatest { ticket ->
                if (ticket == null || ticket.expiresAtEpochSeconds <= 0) {
                    // No ticket or no expiry: nothing can lapse.
                    center.dismissIf { it is InAppNotice.OfflineAccessExpired }
                    return@collectLatest
                }
                // Recompute the remaining time after each wait instead of trusting one sleep.
                var remaining = secondsUntilLapse(ticket)
                // A ticket that has already lapsed skips the dismissal and goes straight to
                // showing the notice.
                if (remaining > 0) {
                    center.dismissIf { it is InAppNotice.OfflineAccessExpired }
                }
                while (remaining > 0) {
                    delay(remaining.toDuration(DurationUnit.SECONDS))
                    remaining = secondsUntilLapse(ticket)
                }
                // Only announce the lapse if this ticket is still the current one.
                if (workingSet.value.ticket == ticket) {
                    center.show(InAppNotice.OfflineAccessExpired)
                }
            }
    }
}

/**
 * The +1 counts a ticket as lapsed only once its expiry second has passed: expiring at 100 with
 * the clock at 100 leaves 1 second to wait.
 */
internal fun secondsUntilLapse(ticket: EntitlementTicket): Long =
    ticket.expiresAtEpochSeconds - Clock.System.now().epochSeconds + 1
