package com.brivofen.ui.splittunneling

import com.brivofen.data.settings.SiteBypassPreferences
import com.brivofen.data.settings.SiteBypassSettings
import com.brivofen.vpn.VpnConnectionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Хранит снимок настроек обхода сайтов, которые были применены к текущему подключению,
 * независимо от того, что сейчас лежит в хранилище настроек.
 *
 * Процесс-глобальный единый источник: любой потребитель видит один и тот же снимок.
 *
 * Запускается лениво — потребители зовут [ensureStarted], повторные вызовы ничего не делают.
 */
object SiteBypassApplyTracker {

    @Suppress("MemberVisibilityCanBePrivate")
    internal val _applied: MutableStateFlow<SiteBypassSettings?> = MutableStateFlow(null)
    /**
     * Null means nothing is applied, both before the first connection and after a disconnect.
     */
    val applied: StateFlow<SiteBypassSettings?> = _applied.asStateFlow()

    private var started = false

    fun ensureStarted(
        scope: CoroutineScope,
        state: StateFlow<VpnConnectionState>,
        preferences: SiteBypassPreferences,
    ) {
        // Only the first call's scope, state and preferences are used; later calls return here
        // even with different arguments.
        if (started) return
        started = true
        scope.launch {
            // Settings are read only on entering or leaving Connected, not on each emission while
            // connected, so edits made mid-session leave the snapshot unchanged.
            state
                .map { it is VpnConnectionState.Connected }
                .distinctUntilChanged()
                .collect { connected ->
                    // При переходе в Connected захватываем текущие настройки,
                    // при отключении сбрасываем снимок: ничего не применено.
                    _applied.value = if (connected) preferences.getSettings() else null
                }
        }
    }
}
