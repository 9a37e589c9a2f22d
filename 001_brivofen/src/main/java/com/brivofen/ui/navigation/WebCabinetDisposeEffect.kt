/*
 * Disposal result that, when its effect leaves composition, calls notifyWebCabinetClosed with the
 * request state and the closed-notified flag state it holds.
 */
package com.brivofen.ui.navigation

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.brivofen.ui.platform.WebCabinetRequest

class WebCabinetDisposeEffect(
    private val webCabinetRequestState: MutableState<WebCabinetRequest?>,
    private val webCabinetClosedNotifiedState: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        notifyWebCabinetClosed(webCabinetRequestState, webCabinetClosedNotifiedState)
    }
}
