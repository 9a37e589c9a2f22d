package com.brivofen.ui.navigation

import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState

import com.brivofen.ui.platform.WebCabinetRequest

/** Hides the web cabinet sheet and, if the same request is still shown, reports it closed and clears it. */
internal suspend fun dismissWebCabinet(
    sheetState: SheetState,
    webCabinetRequestValue: WebCabinetRequest,
    webCabinetRequestState: MutableState<WebCabinetRequest?>,
    webCabinetClosedNotifiedState: MutableState<Boolean>,
) {
    sheetState.hide()
    // This is an identity check. If a newer request replaced this one while hide() suspended, the
    // newer request is kept.
    if (webCabinetRequestState.value === webCabinetRequestValue) {
        notifyWebCabinetClosed(webCabinetRequestState, webCabinetClosedNotifiedState)
        // Cleared after notifying, so the notifier still sees the current request.
        webCabinetRequestState.value = null
    }
}
