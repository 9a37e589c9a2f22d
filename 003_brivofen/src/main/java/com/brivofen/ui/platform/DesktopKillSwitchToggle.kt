/*
 * Builds the desktop kill-switch setting as a composable factory: when the tunnel is available,
 * the returned lambda collects the stored kill-switch settings and maps them into a
 * KillSwitchSetting whose toggle writes back to the same preferences.
 */
package com.brivofen.ui.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivofen.data.settings.KillSwitchSettings
import com.brivofen.ui.di.DesktopUiGraph
import com.brivofen.ui.settings.KillSwitchHost
import com.brivofen.ui.settings.KillSwitchSetting
import kotlinx.coroutines.launch

/**
 * The desktop screen's kill-switch setting, or null when the tunnel isn't available and the
 * setting is not offered.
 */
internal fun desktopKillSwitchToggle(): (@Composable () -> KillSwitchSetting)? {
    val graph = DesktopUiGraph
    if (!graph.tunnelAvailable) return null
    return {
        // Starts from a default KillSwitchSettings until the flow first emits, and collection
        // follows the composition's lifecycle.
        val settings by graph.killSwitchPreferences.settingsFlow
            .collectAsStateWithLifecycle(KillSwitchSettings())
        // The toggle callback is remembered so recompositions reuse one instance, and each change
        // launches the write in graph.appScope.
        KillSwitchSetting(
            host = KillSwitchHost.DESKTOP,
            enabled = settings.isKillSwitchEnabled,
            allowLocalNetwork = settings.allowLocalNetwork,
            onEnabledChange = remember<(Boolean) -> Unit> {
                { enabled ->
                    graph.appScope.launch { graph.killSwitchPreferences.setEnabled(enabled) }
                }
            },
            onAllowLocalNetworkChange = null,
        )
    }
}
