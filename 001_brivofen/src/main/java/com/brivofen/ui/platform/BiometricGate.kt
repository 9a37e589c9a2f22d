package com.brivofen.ui.platform

/**
 * A local confirmation gate, asked before a sensitive action is taken.
 *
 * [isAvailable] tells whether the call site should prompt at all.
 */
interface BiometricGate {
    /** Whether actions should be confirmed right now. */
    fun isAvailable(): Boolean

    /**
     * Prompts for confirmation, resuming with whether the user confirmed. [title] names the action.
     */
    suspend fun confirm(title: String): Boolean
}
