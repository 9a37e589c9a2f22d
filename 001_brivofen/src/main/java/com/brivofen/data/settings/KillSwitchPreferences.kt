package com.brivofen.data.settings

import com.brivofen.data.storage.PreferencesStore

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/**
 * The Kill Switch: whether traffic is blocked when the tunnel is lost ([isKillSwitchEnabled], off
 * by default) and whether the local network stays reachable meanwhile ([allowLocalNetwork]).
 */
data class KillSwitchSettings(
    val isKillSwitchEnabled: Boolean = false,
    val allowLocalNetwork: Boolean = true,
)

class KillSwitchPreferences(private val store: PreferencesStore) {

    val settingsFlow: Flow<KillSwitchSettings> = combine(
        store.booleanFlow(KEY_ENABLED, false),
        store.booleanFlow(KEY_ALLOW_LOCAL_NETWORK, true),
        ::KillSwitchSettings,
    )

    suspend fun setEnabled(enabled: Boolean) = store.putBoolean(KEY_ENABLED, enabled)

    private companion object {
        const val KEY_ENABLED = "kill_switch_enabled"
        const val KEY_ALLOW_LOCAL_NETWORK = "allow_local_network"
    }
}
