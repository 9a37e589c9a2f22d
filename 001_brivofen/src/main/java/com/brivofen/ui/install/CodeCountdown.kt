package com.brivofen.ui.install

import kotlin.math.ceil
import kotlin.ranges.coerceAtLeast
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.TimeMark
import kotlin.time.TimeSource

/**
 * A code's time left, measured on a monotonic deadline armed the moment the
 * code is learned, so no wall clock is ever compared against the server's time.
 */
internal class CodeCountdown(
    requestedAt: TimeMark,
    private var lifetime: Duration,
) {
    /**
     * Lifetime counts from here, so construct this when the code arrives. requestedAt only
     * measures latency.
     */
    private val issuedAt: TimeMark = TimeSource.Monotonic.markNow()

    // How long the request took until the code was learned.
    private val issueLatency = requestedAt.elapsedNow()

    /**
     * Clamped so an expired code reads zero, never negative.
     */
    fun remaining(): Duration = (lifetime - issuedAt.elapsedNow()).coerceAtLeast(Duration.ZERO)
    /**
     * Rounds up: 4.1 s left shows 5, and only true expiry shows 0.
     */
    fun remainingSeconds(): Long = ceil(remaining().toDouble(DurationUnit.SECONDS)).toLong()

    /** True only while more time is left than the request took to answer. */
    fun certainlyLive(): Boolean = remaining() > issueLatency

    /** Shortens the deadline to a positive, shorter server lifetime. `null`
     * keeps the current deadline. */
    fun narrowTo(serverLifetime: Duration?) {
        // Zero, negative or longer values are ignored, so the deadline only ever moves earlier.
        if (serverLifetime != null && serverLifetime > Duration.ZERO && serverLifetime < lifetime) {
            lifetime = serverLifetime
        }
    }
}
