package com.brivofen.data.settings

import com.brivofen.data.storage.PreferencesStore

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Whether opening the app asks for a biometric unlock; off by default. */
data class BiometricSettings(val isBiometricEnabled: Boolean = false)

class BiometricPreferences(private val store: PreferencesStore) {

    val settingsFlow: Flow<BiometricSettings> = store.booleanFlow(KEY_ENABLED, false).map(::BiometricSettings)

    /** The stored choice right now, without waiting on a flow. */
    fun isBiometricEnabledSync(): Boolean = store.getBoolean(KEY_ENABLED, false)

    suspend fun setBiometricEnabled(enabled: Boolean) = store.putBoolean(KEY_ENABLED, enabled)

    private companion object {
        const val KEY_ENABLED = "biometric_enabled"
    }
}
