package com.brivofen.core.vm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

/** Default time the upstream stays active after the last subscriber leaves. */
private const val DEFAULT_STOP_TIMEOUT_MS: Long = 5_000L

/**
 * Lifts a cold [Flow] into a hot [StateFlow] in the view model's scope.
 * Replaces the verbose pattern:
 *
 *     repo.observe().stateIn(
 *         viewModelScope, SharingStarted.WhileSubscribed(5000L), initialValue
 *     )
 *
 * Use [stopTimeoutMs] / [replayExpirationMs] when you need a different
 * cache-retention curve.
 */
fun <T> Flow<T>.stateInVm(
    vm: ViewModel,
    initial: T,
    stopTimeoutMs: Long = DEFAULT_STOP_TIMEOUT_MS,
    replayExpirationMs: Long = Long.MAX_VALUE,
): StateFlow<T> = stateIn(
    scope = vm.viewModelScope,
    started = SharingStarted.WhileSubscribed(stopTimeoutMs, replayExpirationMs),
    initialValue = initial,
)
