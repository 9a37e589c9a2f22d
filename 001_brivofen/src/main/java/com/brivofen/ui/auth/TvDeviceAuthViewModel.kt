package com.brivofen.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brivofen.core.error.AppError
import com.brivofen.core.error.toAppError
import com.brivofen.data.deviceauth.DeviceAuthClaim
import com.brivofen.data.deviceauth.DeviceAuthCodeData
import com.brivofen.data.deviceauth.DeviceAuthPollOutcome
import com.brivofen.data.deviceauth.DeviceAuthRepository
import kotlin.random.Random
import kotlin.time.TimeSource
import kotlin.time.TimeSource.Monotonic.ValueTimeMark
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Owns the TV device-verification login lifecycle as an explicit state machine:
 *
 *   MINT ─► AWAITING ─┬─► SUCCESS (hydrate profile) ─► terminal
 *                      ├─► DENIED  (brief neutral result) ─► re-mint NEW code ─► AWAITING
 *                      └─► EXPIRED ─► re-mint NEW code ─► AWAITING
 *
 * Networking goes through [DeviceAuthRepository]; this class only orchestrates cadence,
 * expiry, backoff, offline grace and terminal handling. All session persistence happens in one
 * [DeviceAuthRepository.completeSession] call after the success screen has been shown.
 *
 * Cadence rules:
 *  - poll every server-authored interval once a code is issued + small uniform jitter;
 *  - if a poll fails because the code has expired (gone / local TTL elapsed) → silently mint a fresh code;
 *  - transient/server failures mark the screen offline and continue at the capped interval;
 *    repeated expiries without any successful server response stop minting and surface the last error;
 *  - throttling advances the next poll by the server's retry interval;
 *  - on success show the welcome for a fixed brief before persisting the session;
 *  - on denial show a brief neutral message then mint a brand-new code automatically.
 */
class TvDeviceAuthViewModel(
    private val repository: DeviceAuthRepository,
) : ViewModel() {

    private val _phase = MutableStateFlow<TvLoginPhase>(TvLoginPhase.Minting)
    val phase: StateFlow<TvLoginPhase> = _phase.asStateFlow()

    private var sessionJob: Job? = null

    init {
        start()
    }

    /** Restarts the login flow from minting, cancelling any running session. */
    fun retry() = start()

    private fun start() {
        // Cancelling first keeps a single loop writing to _phase.
        sessionJob?.cancel()
        sessionJob = viewModelScope.launch {
            runLoginLoop()
        }
    }

    private suspend fun runLoginLoop() {
        var mintBackoffMs = MINT_BACKOFF_INITIAL_MS
        var consecutiveOfflineMintExpiries = 0

        while (true) {
            _phase.value = TvLoginPhase.Minting

            val mintResult = repository.mintCode()
            // onFailure is inline, so the return below leaves runLoginLoop itself and ends the
            // session.
            mintResult.onFailure { error ->
                val appError = error.toAppError()
                if (appError is AppError.Network) {
                    _phase.value = TvLoginPhase.MintFailed(appError, isAutoRetrying = true)
                    delay(
                        mintRetryDelayMs(
                            error = appError,
                            fallbackMs = mintBackoffMs,
                        ),
                    )
                    // Delays run 5 s, 10 s, 20 s, 40 s, then stay at 60 s.
                    mintBackoffMs = (mintBackoffMs * 2).coerceAtMost(MINT_BACKOFF_MAX_MS)
                } else {
                    _phase.value = TvLoginPhase.MintFailed(appError, isAutoRetrying = false)
                    return
                }
            }
            // A failed mint goes straight back to minting after its delay.
            if (mintResult.isFailure) continue

            val code = mintResult.getOrNull() ?: continue

            // Any successful mint restarts the network backoff from 5 s.
            mintBackoffMs = MINT_BACKOFF_INITIAL_MS

            when (val session = awaitDecision(code)) {
                is SessionResult.Authorized -> {
                    finalize(session.claim)
                    return
                }
                SessionResult.Denied -> {
                    consecutiveOfflineMintExpiries = 0
                    _phase.value = TvLoginPhase.Denied
                    // Brief neutral beat, then a brand-new code via the outer loop.
                    delay(DENIED_DISPLAY_MS)
                }
                is SessionResult.Expired -> {
                    if (!session.wasOffline) {
                        consecutiveOfflineMintExpiries = 0
                    } else {
                        consecutiveOfflineMintExpiries += 1
                        // Only expiries whose last poll failed count here. A denial, a
                        // server-reported Gone or a normal expiry resets the run, so three offline
                        // expiries in a row stop minting.
                        if (consecutiveOfflineMintExpiries >= MAX_OFFLINE_EXPIRIES) {
                            _phase.value = TvLoginPhase.MintFailed(
                                error = session.error ?: AppError.Network.NoConnection,
                                isAutoRetrying = false,
                            )
                            return
                        }
                    }
                }
            }
        }
    }

    /**
     * Drives one minted code through the decision window. Returns when the code resolves in a way
     * that requires minting a new one (denied / expired), or a final authorization arrives.
     */
    private suspend fun awaitDecision(code: DeviceAuthCodeData): SessionResult {
        // A 10 s expiresIn becomes 30 s, and an interval of 1 s becomes 5 s.
        val ttlSeconds = code.expiresIn.coerceIn(MIN_TTL_SECONDS, MAX_TTL_SECONDS)
        val intervalSeconds = code.interval.coerceIn(MIN_INTERVAL_SECONDS, MAX_POLL_INTERVAL_SECONDS)
        val started = TimeSource.Monotonic.markNow()
        // The first poll waits the interval plus 0–2 s of jitter.
        var nextPollAtSeconds = withJitter(intervalSeconds)
        // Set by each poll round: true after a failed poll, false after any poll that reached
        // the server; rendered by `publishAwaiting` each second.
        var offline = false
        var lastOfflineError: AppError? = null

        publishAwaiting(code, ttlSeconds, isOffline = offline)

        // A code is dead once EITHER signal says so: the wall-clock TTL elapsed or the server
        // reported it gone. Never keep polling a code the other leg already condemned.
        while (started.elapsedNow().inWholeSeconds < ttlSeconds) {
            // Elapsed time comes from the monotonic mark rather than from counting ticks, so slow
            // polls do not stretch the TTL.
            delay(TICK_MS)
            val elapsedSeconds = started.elapsedNow().inWholeSeconds
            // After a slow poll, elapsed time can pass the TTL, so this floors the countdown at 0.
            val secondsRemaining = (ttlSeconds - elapsedSeconds).coerceAtLeast(0)

            if (elapsedSeconds >= nextPollAtSeconds) {
                val pollStep = pollOnce(
                    deviceCode = code.deviceCode,
                    started = started,
                    intervalSeconds = intervalSeconds,
                )
                // Offline reflects only the latest poll, but the last error is kept until this
                // code ends.
                offline = pollStep.isOffline
                lastOfflineError = pollStep.offlineError ?: lastOfflineError
                nextPollAtSeconds = pollStep.nextPollAtSeconds
                // A terminal outcome returns without publishing a final Awaiting state.
                pollStep.terminal?.let { return it }
            }

            publishAwaiting(code, secondsRemaining, isOffline = offline)
        }

        // wasOffline describes only the last poll before the TTL ran out.
        return SessionResult.Expired(wasOffline = offline, error = lastOfflineError)
    }

    private data class PollStep(
        val terminal: SessionResult? = null,
        val nextPollAtSeconds: Long = 0,
        val isOffline: Boolean = false,
        val offlineError: AppError? = null,
    )

    /**
     * One poll tick. Owns every outcome's effect on the wait cadence: a server response
     * clears offline state and advances the rhythm, a throttled response honours the server's
     * retry delay, and a transient/server failure keeps the expiry risk visible while the poll
     * deadline continues. The AWAITING screen keeps showing its expiry countdown while offline.
     */
    private suspend fun pollOnce(
        deviceCode: String,
        started: ValueTimeMark,
        intervalSeconds: Long,
    ): PollStep {
        val outcome = repository.poll(deviceCode)
        return when (outcome) {
            is DeviceAuthPollOutcome.Authorized -> PollStep(
                terminal = SessionResult.Authorized(outcome.claim),
            )
            DeviceAuthPollOutcome.Denied -> PollStep(
                terminal = SessionResult.Denied,
            )
            // The server said the code is gone, so the expiry is not counted as offline.
            DeviceAuthPollOutcome.Gone -> PollStep(
                terminal = SessionResult.Expired(wasOffline = false, error = null),
            )
            is DeviceAuthPollOutcome.Pending -> PollStep(
                nextPollAtSeconds = nextPollDeadline(
                    started = started,
                    waitSeconds = (outcome.intervalSeconds ?: intervalSeconds)
                        .coerceIn(MIN_INTERVAL_SECONDS, MAX_POLL_INTERVAL_SECONDS),
                ),
            )
            is DeviceAuthPollOutcome.Throttled -> PollStep(
                nextPollAtSeconds = nextPollDeadline(
                    started = started,
                    waitSeconds = (outcome.retryAfterSeconds ?: intervalSeconds * THROTTLE_INTERVAL_FACTOR)
                        .coerceAtLeast(intervalSeconds),
                ),
            )
            is DeviceAuthPollOutcome.Failed -> PollStep(
                nextPollAtSeconds = nextPollDeadline(
                    started = started,
                    waitSeconds = intervalSeconds,
                ),
                isOffline = true,
                offlineError = outcome.error,
            )
        }
    }

    private suspend fun finalize(claim: DeviceAuthClaim) {
        // The success screen is shown before any session state is persisted.
        _phase.value = TvLoginPhase.Success(claim.emailMasked, claim.deviceLimit)
        // NonCancellable covers both the welcome delay and completeSession, so a retry() or
        // ViewModel clear during the success screen cannot drop an approved claim unsaved.
        // hydrateProfile runs after this block and stays cancellable.
        val completion = withContext(NonCancellable) {
            delay(SUCCESS_DISPLAY_MS)
            repository.completeSession(claim)
        }
        completion
            .onSuccess {
                // Populate profile.
                repository.hydrateProfile()
            }
            .onFailure { error -> _phase.value = TvLoginPhase.MintFailed(error.toAppError(), false) }
    }

    /** Poll deadline, in seconds since [started], after waiting [waitSeconds] plus jitter. */
    private fun nextPollDeadline(started: ValueTimeMark, waitSeconds: Long): Long =
        started.elapsedNow().inWholeSeconds + withJitter(waitSeconds)

    private fun publishAwaiting(code: DeviceAuthCodeData, secondsRemaining: Long, isOffline: Boolean) {
        _phase.value = TvLoginPhase.AwaitingApproval(
            userCode = code.userCode,
            matchCode = code.matchCode,
            verificationUri = code.verificationUri,
            qrPayload = code.verificationUriComplete,
            secondsRemaining = secondsRemaining,
            isOffline = isOffline,
        )
    }

    /**
     * nextLong(3) adds 0, 1 or 2 seconds.
     */
    private fun withJitter(seconds: Long): Long =
        seconds + Random.nextLong(POLL_JITTER_MAX_SECONDS + 1)

    private fun mintRetryDelayMs(error: AppError.Network, fallbackMs: Long): Long {
        val retryAfterMs = (error as? AppError.Network.RateLimited)
            ?.retryAfterSeconds
            ?.times(MS_PER_SECOND)
        // A rate-limit hint can lengthen the wait but never shorten or exceed it: with a 10 s
        // fallback, a 2 s hint waits 10 s and a 120 s hint waits 60 s.
        return retryAfterMs?.coerceIn(fallbackMs, MINT_BACKOFF_MAX_MS) ?: fallbackMs
    }

    private sealed interface SessionResult {
        data class Authorized(val claim: DeviceAuthClaim) : SessionResult
        data object Denied : SessionResult
        data class Expired(val wasOffline: Boolean, val error: AppError?) : SessionResult
    }

    private companion object {
        // Phase / cadence timing
        const val TICK_MS = 1_000L
        const val MS_PER_SECOND = 1_000L
        const val POLL_JITTER_MAX_SECONDS = 2L
        const val THROTTLE_INTERVAL_FACTOR = 2L

        /** Lower bound on the poll interval. */
        const val MIN_INTERVAL_SECONDS = 5L

        /** Upper bound on the poll wait. */
        const val MAX_POLL_INTERVAL_SECONDS = 300L
        const val MIN_TTL_SECONDS = 30L
        const val MAX_TTL_SECONDS = 3_600L

        /**
         * Backoff between mint attempts that fail with a network error; doubles up to the max,
         * and rate-limit retry hints can only lengthen the wait.
         */
        const val MINT_BACKOFF_INITIAL_MS = 5_000L
        const val MINT_BACKOFF_MAX_MS = 60_000L
        const val RETRY_AFTER_CEILING_MS = 60_000L

        // Presentation timing
        const val DENIED_DISPLAY_MS = 5_000L
        const val SUCCESS_DISPLAY_MS = 3_500L

        const val MAX_OFFLINE_EXPIRIES = 3
    }
}
