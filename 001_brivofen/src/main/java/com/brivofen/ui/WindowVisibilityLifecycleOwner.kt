package com.brivofen.ui

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

/**
 * A manually driven [LifecycleOwner] whose state is moved explicitly by the caller via [moveTo].
 * Once it has reached [Lifecycle.State.DESTROYED] it ignores any further moves.
 */
internal class WindowVisibilityLifecycleOwner(initial: Lifecycle.State) : LifecycleOwner {
    /**
     * Declared before the init block so the registry already exists when moveTo runs during
     * construction.
     */
    private val registry = LifecycleRegistry(this)

    init {
        moveTo(initial)
    }

    override val lifecycle: Lifecycle get() = registry

    fun moveTo(state: Lifecycle.State) {
        val current = registry.currentState
        // Skipping an unchanged state avoids a redundant registry assignment.
        if (current == Lifecycle.State.DESTROYED || current == state) return
        // The registry can't go straight from INITIALIZED to DESTROYED, so pass through CREATED first.
        if (state == Lifecycle.State.DESTROYED && current == Lifecycle.State.INITIALIZED) {
            registry.currentState = Lifecycle.State.CREATED
        }
        registry.currentState = state
    }

    /** Ends the lifecycle for good. */
    fun destroy() = moveTo(Lifecycle.State.DESTROYED)
}
