package com.brivofen.core.vm

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Base [ViewModel] providing a hot [StateFlow] projection of immutable state [S].
 *
 * Compared to declaring `private val _state = MutableStateFlow(...)` inline in every VM,
 * this base:
 *   - guarantees a single source of truth (one [MutableStateFlow]),
 *   - exposes a typed [state] projection,
 *   - offers an atomic [update] reducer that's safe under concurrent writes,
 *   - is `viewModelScope`-friendly via [ViewModel].
 */
abstract class StatefulViewModel<S>(initial: S) : ViewModel() {

    private val _state = MutableStateFlow(initial)
    /**
     * Callers cannot cast this back to a mutable flow, so every write goes through update or
     * setState.
     */
    val state: StateFlow<S> = _state.asStateFlow()

    /** Current state snapshot, for use inside `init` / one-shot reducers. */
    protected val currentState: S get() = _state.value

    /**
     * Atomic reducer that updates [state] using [reducer].
     * Safe for concurrent writers.
     */
    fun update(reducer: (S) -> S) {
        // The reducer may run more than once when writers race, because update retries until its
        // compare-and-set succeeds. Keep it free of side effects.
        _state.update(reducer)
    }

    /** Replaces the state wholesale. Use only when the new state does NOT depend on the previous one. */
    protected fun setState(value: S) {
        _state.value = value
    }
}
