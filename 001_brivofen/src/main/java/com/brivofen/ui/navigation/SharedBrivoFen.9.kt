/*
 * Private composable helpers for a navigation host. One wires a scanner composable to
 * redeem-router callbacks, and another supplies zero window insets for the nav content. A third
 * renders an active web cabinet request inside a bottom sheet column. That sheet content builds
 * one dismiss lambda and shares it between a drag handle and the cabinet composable. Dismissing
 * launches dismissCabinetSheetAndClear, which receives the request and closed-notification states.
 */
package com.brivofen.ui.navigation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.SheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import com.brivofen.ui.auth.SharedAuthViewModel
import com.brivofen.ui.install.RedeemRouterViewModel
import com.brivofen.ui.platform.WebCabinetRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun vpnNavHostScanner(
    scanner: @Composable (onResult: (String) -> Unit, onBack: () -> Unit) -> Unit,
    redeemRouter: RedeemRouterViewModel,
) {
    // Both callbacks are remembered with redeemRouter as the key, so the scanner gets the same
    // lambda instances across recompositions until the router changes. A scanned code is passed
    // with the router to vpnNavHostRedeem, and back goes to backFromScanner.
    scanner(
        remember(redeemRouter) { { code: String -> vpnNavHostRedeem(redeemRouter, code) } },
        remember(redeemRouter) { { redeemRouter.backFromScanner() } },
    )
}

// Semantics are cleared without setting any replacement.
private fun clearPlatformHostSemantics(props: SemanticsPropertyReceiver) {
}

private fun cleanupSelectedDevice(authVm: SharedAuthViewModel, selectedDeviceId: String) {
    authVm.cleanupDeviceLimit(selectedDeviceId)
}

/**
 * The insets are zero on all four sides, so the nav content adds no system-bar padding of its own.
 */
@Composable
private fun vpnNavHostNavContentWindowInsets(): WindowInsets =
    WindowInsets(0, 0, 0, 0)

@Composable
private fun vpnNavHostWebCabinetModalSheet(
    scope: CoroutineScope,
    sheetState: SheetState,
    activeWebCabinetRequest: WebCabinetRequest,
    webCabinetRequest: MutableState<WebCabinetRequest?>,
    webCabinetClosedNotified: MutableState<Long?>,
    webCabinet: @Composable (WebCabinetRequest, () -> Unit) -> Unit,
    columnScope: ColumnScope,
) {
    // Hides the sheet and clears the request in a coroutine.
    val dismissWebCabinet: () -> Unit = remember(scope, sheetState, activeWebCabinetRequest) {
        {
            // A coroutine is used because hiding a SheetState is a suspending call. Keying on
            // activeWebCabinetRequest gives a new lambda for each request, so a dismiss targets
            // the request it was built for.
            scope.launch {
                dismissCabinetSheetAndClear(
                    sheetState = sheetState,
                    activeRequest = activeWebCabinetRequest,
                    webCabinetRequest = webCabinetRequest,
                    webCabinetClosedForRequestId = webCabinetClosedNotified,
                )
            }
        }
    }
    with(columnScope) {
        // The column takes 93% of the available height. The handle keeps its natural height, and
        // the Box below takes the remainder through weight(1f).
        Column(
            Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.93f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            WebCabinetDragHandle(onDismiss = dismissWebCabinet)
            Box(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .clip(BottomSheetDefaults.ExpandedShape),
                contentAlignment = Alignment.TopStart,
            ) {
                // The cabinet gets the same dismiss lambda as the handle, so closing from either
                // place follows one path.
                webCabinet(activeWebCabinetRequest, dismissWebCabinet)
            }
        }
    }
}
