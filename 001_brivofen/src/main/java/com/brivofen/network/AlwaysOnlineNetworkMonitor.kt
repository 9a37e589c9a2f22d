package com.brivofen.network

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * [NetworkMonitor] that always reports [isNetworkAvailable] `== true` and never emits
 * [NetworkMonitor.NetworkEvent]s.
 */
class AlwaysOnlineNetworkMonitor : NetworkMonitor {

    /**
     * Never reassigned, so collectors only ever see true.
     */
    private val _isNetworkAvailable = MutableStateFlow(true)
    override val isNetworkAvailable: StateFlow<Boolean> = _isNetworkAvailable.asStateFlow()

    // Nothing is ever emitted, so the flow stays silent.
    private val _networkEvents = MutableSharedFlow<NetworkMonitor.NetworkEvent>()
    override val networkEvents: SharedFlow<NetworkMonitor.NetworkEvent> = _networkEvents.asSharedFlow()

    override fun isCurrentlyAvailable(): Boolean = true

    /**
     * No-op, so repeated calls are harmless and nothing needs stopping.
     */
    override fun startMonitoring() = Unit

    /**
     * Likewise a no-op; there is no work to cancel.
     */
    fun stopMonitoring() = Unit
}
