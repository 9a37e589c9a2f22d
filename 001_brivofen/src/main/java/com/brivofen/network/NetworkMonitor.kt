package com.brivofen.network

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/** Reports whether the device has a usable network, and each change of that. */
interface NetworkMonitor {

    /** Current availability; changes only on a real transition. */
    val isNetworkAvailable: StateFlow<Boolean>

    /** One event per transition of [isNetworkAvailable]. */
    val networkEvents: SharedFlow<NetworkEvent>

    /** Checks availability now, without waiting for the next transition. */
    fun isCurrentlyAvailable(): Boolean

    /** Starts watching for transitions; repeated calls are harmless. */
    fun startMonitoring()

    sealed interface NetworkEvent {
        data object Available : NetworkEvent
        data object Lost : NetworkEvent
    }
}
