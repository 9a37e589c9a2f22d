package com.brivofen.ui.platform

/**
 * A biometric gate that never reports biometric capability and never confirms.
 */
class UnavailableBiometricGate : BiometricGate {
    override fun isAvailable(): Boolean = false

    /**
     * Callers always get false, so a confirmation guarded by this gate always fails.
     */
    override suspend fun confirm(@Suppress("UNUSED_PARAMETER") title: String): Boolean = false
}
