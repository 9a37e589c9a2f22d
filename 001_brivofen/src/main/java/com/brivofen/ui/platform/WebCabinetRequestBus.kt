package com.brivofen.ui.platform

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Channel for asking the shared web-cabinet window to open a URL.
 * Callers [launch] into it; the collector of [requests] opens them.
 *
 * `extraBufferCapacity = 1` lets [launch] fire-and-forget without awaiting a collector.
 */
open class WebCabinetRequestBus {
    private val _requests = MutableSharedFlow<WebCabinetRequest>(extraBufferCapacity = 1)
    val requests: SharedFlow<WebCabinetRequest> = _requests.asSharedFlow()

    fun launch(
        url: String,
        onNavigate: ((String) -> Boolean)? = null,
        onClosed: (() -> Unit)? = null,
    ) {
        // Never suspends. With no replay, a request sent while nothing collects is lost, and one
        // sent while the single buffer slot is full is dropped.
        _requests.tryEmit(WebCabinetRequest(url, onNavigate, onClosed))
    }
}
