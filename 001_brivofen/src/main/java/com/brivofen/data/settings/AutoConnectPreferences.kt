/*
 * Persists the two auto-connect switches in a PreferencesStore and reads them back as one
 * AutoConnectSettings flow. Each setter writes a single key, and the combined flow emits again
 * whenever either key changes.
 */
package com.brivofen.data.settings

import com.brivofen.data.storage.PreferencesStore

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/** When to connect without being asked; both off by default. */
data class AutoConnectSettings(
    val autoConnectOnAppLaunch: Boolean = false,
    val autoConnectOnBoot: Boolean = false,
)

class AutoConnectPreferences(private val store: PreferencesStore) {

    /**
     * Both keys default to false here, matching the AutoConnectSettings defaults, so an empty
     * store reads as both switches off.
     */
    val settingsFlow: Flow<AutoConnectSettings> = combine(
        store.booleanFlow(KEY_ON_APP_LAUNCH, false),
        store.booleanFlow(KEY_ON_BOOT, false),
        ::AutoConnectSettings,
    )

    suspend fun setAutoConnectOnAppLaunch(enabled: Boolean) = store.putBoolean(KEY_ON_APP_LAUNCH, enabled)

    suspend fun setAutoConnectOnBoot(enabled: Boolean) = store.putBoolean(KEY_ON_BOOT, enabled)

    private companion object {
        const val KEY_ON_APP_LAUNCH = "auto_connect_on_app_launch"
        const val KEY_ON_BOOT = "auto_connect_on_boot"
    }
}
