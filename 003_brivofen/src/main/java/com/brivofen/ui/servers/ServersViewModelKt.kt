/*
 * Timing constants, all in milliseconds, that pace the servers view model's sampled display
 * rebuilds and its repeated entitlement and stale-lock resyncs.
 */
package com.brivofen.ui.servers

/** Sampling interval for rebuilding the display after ping results arrive. */
private const val PING_REBUILD_SAMPLE_MS = 150L

/** Sampling interval for publishing the real-delay sorted order. */
private const val REAL_DELAY_SORTED_SAMPLE_MS = 1_000L

/** Sampling interval for predictions. */
private const val PREDICTION_SAMPLE_MS = 300L

/** Settle delay and follow-up delay for an entitlement resync. */
private const val ENTITLEMENT_RESYNC_SETTLE_MS = 500L
private const val ENTITLEMENT_RESYNC_FOLLOW_UP_MS = 10_000L

/** Delay before the first stale-lock resync, and the interval between later ones. */
private const val STALE_LOCKS_FIRST_RESYNC_MS = 20_000L
/**
 * The 5L keeps the product a Long; it works out to 300,000 ms, which is five minutes.
 */
private const val STALE_LOCKS_RESYNC_INTERVAL_MS = 5L * 60_000L
