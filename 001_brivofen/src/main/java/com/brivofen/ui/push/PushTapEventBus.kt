package com.brivofen.ui.push

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * The root container's [PushTapEvents]. The latest tap is replayed to a consumer that starts
 * collecting after it was emitted.
 */
open class PushTapEventBus : PushTapEvents {
    /**
     * Replay keeps the latest tap for late collectors; the extra slot lets tryEmit succeed while a
     * collector is busy.
     */
    private val _taps = MutableSharedFlow<PushTap>(replay = 1, extraBufferCapacity = 1)

    override val taps: Flow<PushTap> = _taps.asSharedFlow()

    /** Non-suspending emit for the tap site, so it doesn't need a coroutine. */
    fun emit(tap: PushTap) {
        // The tap is dropped when a slow collector leaves the buffer full.
        _taps.tryEmit(tap)
    }
}
