package com.brivofen.ui.map

import kotlinx.coroutines.delay
import kotlin.time.TimeSource

/* Общая эпоха тиков декоративного слоя на монотонных часах. */
private val decorationEpoch = TimeSource.Monotonic.markNow()

/**
 * Ждёт до ближайшей границы тика [MapConstants.DECORATION_TICK_MS],
 * отсчитанной от общей эпохи, чтобы все подписчики тикали синхронно.
 */
suspend fun awaitNextDecorationTick() {
    val elapsedMs = decorationEpoch.elapsedNow().inWholeMilliseconds
    // E.g. elapsed 100 ms waits 32 ms, reaching 132; exactly on a boundary it waits a full tick,
    // never zero.
    delay(MapConstants.DECORATION_TICK_MS - elapsedMs % MapConstants.DECORATION_TICK_MS)
}

/** Миллисекунды, прошедшие с эпохи декоративного слоя. */
fun decorationElapsedMs(): Long = decorationEpoch.elapsedNow().inWholeMilliseconds
