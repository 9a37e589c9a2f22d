/*
 * Stores each emitted web cabinet request, possibly null, in shared state.
 */
package com.brivofen.ui.navigation

import androidx.compose.runtime.MutableState
import com.brivofen.ui.platform.WebCabinetRequest
import kotlinx.coroutines.flow.FlowCollector

internal class WebCabinetRequestCollector(
    private val webCabinetRequestState: MutableState<WebCabinetRequest?>,
    private val webCabinetClosedNotifiedState: MutableState<Boolean>,
) : FlowCollector<WebCabinetRequest?> {
    override suspend fun emit(request: WebCabinetRequest?) {
        // Notify runs first so it still sees the previous request and flag; the flag is then reset
        // to false for the new request.
        notifyWebCabinetClosed(webCabinetRequestState, webCabinetClosedNotifiedState)
        webCabinetClosedNotifiedState.value = false
        webCabinetRequestState.value = request
    }
}
