package com.brivofen.ui.platform.tunnel

/**
 * Deadline arithmetic on [System.nanoTime], and the bound on how long each wait may block.
 */
internal object CoreDeadline {

    /** No deadline. */
    const val NONE: Long = Long.MAX_VALUE

    /** The deadline for [budgetMillis] from now. */
    fun after(budgetMillis: Long): Long = System.nanoTime() + budgetMillis * NANOS_PER_MILLI

    /** Milliseconds left until [deadlineNanos]; [Long.MAX_VALUE] for [NONE]. */
    fun remainingMillis(deadlineNanos: Long): Long =
        if (deadlineNanos == NONE) NONE else (deadlineNanos - System.nanoTime()) / NANOS_PER_MILLI

    /**
     * How long the next wait may block: the time remaining, floored at [MIN_WAIT_MILLIS] and capped at
     * [capMillis].
     */
    fun boundedWait(capMillis: Long, deadlineNanos: Long): Long =
        capMillis.coerceAtMost(remainingMillis(deadlineNanos).coerceAtLeast(MIN_WAIT_MILLIS))

    private const val NANOS_PER_MILLI = 1_000_000L

    /**
     * Every wait blocks at least one second, even past the deadline: with 200 ms left and a cap of
     * 5000, the wait is 1000 ms; a 500 ms cap still wins.
     */
    private const val MIN_WAIT_MILLIS = 1_000L
}
