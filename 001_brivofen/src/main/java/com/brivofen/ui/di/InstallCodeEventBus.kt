package com.brivofen.ui.di

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.onEach

open class InstallCodeEventBus : InstallCodeEvents {
    // One-slot replay buffer: a code delivered before anything subscribes is held and
    // consumed on the next subscription.
    private val _codes = MutableSharedFlow<String>(
        replay = 1,
        extraBufferCapacity = 1,
    )
    override val codes: Flow<String> = _codes.asSharedFlow().onEach { _codes.resetReplayCache() }
    /**
     * This never suspends, and its result is ignored, so a code is dropped if a lagging subscriber
     * fills the buffer.
     */
    fun emit(code: String) { _codes.tryEmit(code) }
}
