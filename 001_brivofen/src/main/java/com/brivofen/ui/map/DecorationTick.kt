package com.brivofen.ui.map

import kotlinx.coroutines.delay
import kotlin.time.TimeSource

private val decorationEpoch = TimeSource.Monotonic.markNow()

/**
 * Suspends until the next 33 ms decoration tick, measured from a
 * process-wide epoch.
 */
suspend fun awaitNextDecorationTick() {
    val sinceEpoch = decorationEpoch.elapsedNow().inWholeMilliseconds
    // At 70 ms since the epoch this waits 29 ms. Exactly on a boundary, it waits a full 33 ms.
    delay(33L - sinceEpoch % 33L)
}
