package com.brivofen.ui.review

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import com.brivofen.data.review.ReviewPromptPolicy
import com.brivofen.data.review.ReviewPromptStore
import com.brivofen.ui.di.LocalUiGraph
import com.brivofen.ui.platform.ReviewPrompter
import com.brivofen.vpn.VpnConnectionState
import kotlin.time.Clock
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Watcher that turns VPN connection edges (Connecting -> Connected) into in-app review
 * prompts.
 *
 * Prompts are shown only after the app is unlocked.
 */
@Composable
fun ReviewMilestoneEffect(isAppLocked: Boolean) {
    val graph = LocalUiGraph.current

    // Lets the running effect read the latest lock state without restarting it.
    val locked = rememberUpdatedState(isAppLocked)

    LaunchedEffect(graph) {
        val store = graph.reviewPromptStore
        val vpnState = graph.vpnController.state
        // Conflated, so edges arriving while a prompt waits for unlock collapse into one pending
        // prompt, and trySend never suspends the collector.
        val prompts = Channel<Unit>(capacity = Channel.CONFLATED)
        val reviewPrompter = graph.reviewPrompter
        // Without a prompter nothing receives, but connections are still recorded below.
        if (reviewPrompter != null) {
            launch {
                while (true) {
                    prompts.receive()
                    promptWhenUnlocked(
                        prompter = reviewPrompter,
                        store = store,
                        vpnState = vpnState,
                        isLocked = locked
                    )
                }
            }
        }
        // Seeded with the current value, which the StateFlow replays first, so being already
        // Connected at start is not counted as a new connection.
        var previous = vpnState.value
        vpnState.collect { state ->
            val connected = state as? VpnConnectionState.Connected
            val justConnected = connected != null && previous is VpnConnectionState.Connecting
            previous = state
            if (connected == null || !justConnected) return@collect

            val record = store.recordSuccessfulConnection(connected.connectedAt) ?: return@collect
            val now = Clock.System.now().toEpochMilliseconds()
            // Cheap gate first; promptWhenUnlocked re-checks once the app is unlocked.
            if (ReviewPromptPolicy.dueMilestone(record, now) == null) return@collect
            prompts.trySend(Unit)
        }
    }
}

private suspend fun promptWhenUnlocked(
    prompter: ReviewPrompter,
    store: ReviewPromptStore,
    vpnState: StateFlow<VpnConnectionState>,
    isLocked: State<Boolean>,
) {
    // Returns at once if already unlocked; otherwise suspends until the lock clears.
    snapshotFlow { isLocked.value }.first { locked -> !locked }
    // Let the unlocked UI settle before showing the prompt.
    delay(PROMPT_SETTLE_DELAY_MILLIS)
    // The connection may have dropped during the wait; then the prompt is skipped.
    if (vpnState.value !is VpnConnectionState.Connected) return

    val now = Clock.System.now().toEpochMilliseconds()
    val record = store.record()
    // Recomputed with fresh data, since the record and time may have changed while waiting.
    val milestone = ReviewPromptPolicy.dueMilestone(record, now) ?: return

    // Only record the prompt when the platform reports it was shown.
    val shown = prompter.requestInAppReview()
    if (!shown) return
    store.markPrompted(now, milestone)
}

private const val PROMPT_SETTLE_DELAY_MILLIS = 4_000L
