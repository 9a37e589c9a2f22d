/*
 * As a fun interface, any lambda that takes a ConnectionHaptic can serve as an implementation, as
 * the companion's None does with an empty body.
 */
package com.brivofen.ui.haptics

/**
 * Entry point for connect/disconnect-related haptic feedback. The caller decides *when* to fire;
 * this type only owns *how*.
 */
fun interface ConnectionHaptics {
    fun perform(haptic: ConnectionHaptic)

    companion object {
        /** Implementation that performs no feedback. */
        val None = ConnectionHaptics { }
    }
}
