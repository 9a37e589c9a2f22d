/*
 * Turns view-model actions into callbacks for injected composables. Scanner codes and back presses
 * go to RedeemRouterViewModel. The web cabinet sheet gets one dismiss lambda that hides the sheet
 * in a coroutine and then updates the shared request and closed-flag states.
 */
package com.brivofen.ui.navigation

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
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import com.brivofen.ui.auth.SharedAuthViewModel
import com.brivofen.ui.install.RedeemRouterViewModel
import com.brivofen.ui.platform.WebCabinetRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Composable helpers of the VPN navigation host: the QR scanner wiring, the web cabinet
// bottom sheet and a few small callbacks.

@Composable
private fun vpnNavHostScanner(
    scanner: @Composable (onCode: (String) -> Unit, onBack: () -> Unit) -> Unit,
    redeemRouter: RedeemRouterViewModel,
) {
    // remember keyed on redeemRouter keeps the same lambda instances across recompositions until
    // the view model changes, so scanner is not handed new callbacks each time.
    val onCode = remember(redeemRouter) { { code: String -> redeemRouter.acceptCode(code) } }
    val onBack = remember(redeemRouter) { { redeemRouter.backFromScanner() } }
    scanner(onCode, onBack)
}

@Composable
private fun emptyWindowInsets() = WindowInsets(0, 0, 0, 0)

// Sets no semantics; passed to clearAndSetSemantics to drop the node's semantics.
private fun clearSemanticsBlock(semantics: SemanticsPropertyReceiver) {
}

/**
 * Passes the selected device id straight to the view model, with no check on the id here.
 */
private fun cleanupDeviceLimitHandler(
    authViewModel: SharedAuthViewModel,
    selectedDeviceId: String
) {
    authViewModel.cleanupDeviceLimit(selectedDeviceId)
}

@Composable
private fun ColumnScope.webCabinetSheetContent(
    webCabinetScope: CoroutineScope,
    sheetState: SheetState,
    webCabinetRequestValue: WebCabinetRequest,
    webCabinetRequestState: MutableState<WebCabinetRequest?>,
    webCabinetClosedNotifiedState: MutableState<Boolean>,
    webCabinet: @Composable (request: WebCabinetRequest, onClose: () -> Unit) -> Unit,
) {
    // Keyed on the request value, so a new request yields a new dismiss lambda bound to it.
    val dismissCabinet = remember(webCabinetScope, sheetState, webCabinetRequestValue) {
        {
            webCabinetScope.launch {
                // Hide the sheet, then clear the request it was showing
                sheetState.hide()
                // If another request was stored while hide() was suspended, that newer request is
                // left untouched. The comparison uses WebCabinetRequest equality.
                if (webCabinetRequestState.value == webCabinetRequestValue) {
                    // The closed flag is set before the request is cleared.
                    webCabinetClosedNotifiedState.value = true
                    webCabinetRequestState.value = null
                }
            }
            // Makes the lambda return Unit instead of the launched Job, matching () -> Unit.
            Unit
        }
    }
    // The sheet content takes 93% of the available height.
    Column(modifier = Modifier.fillMaxWidth().fillMaxHeight(0.93f)) {
        WebCabinetDragHandle(dismissCabinet)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .clip(BottomSheetDefaults.ExpandedShape),
        ) {
            // The drag handle and the cabinet's onClose share dismissCabinet, so both close paths
            // run the same check.
            webCabinet(webCabinetRequestValue, dismissCabinet)
        }
    }
}
