package com.brivofen.data.settings

import com.brivofen.data.storage.PreferencesStore

import kotlinx.coroutines.flow.Flow

/** Whether taps and toggles give haptic feedback; on until switched off. */
class HapticsPreferences(private val store: PreferencesStore) {

    val enabledFlow: Flow<Boolean> = store.booleanFlow(KEY_ENABLED, true)

    suspend fun setEnabled(enabled: Boolean) = store.putBoolean(KEY_ENABLED, enabled)

    private companion object {
        const val KEY_ENABLED = "haptics_enabled"
    }
}
