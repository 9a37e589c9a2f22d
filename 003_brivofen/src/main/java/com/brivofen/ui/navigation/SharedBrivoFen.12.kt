/*
 * Shows a full-height modal bottom sheet hosting the web cabinet whenever a cabinet request is
 * held in composition state. The sheet's own dismissal and the dismiss action passed to the drag
 * handle and cabinet content both launch the same dismissWebCabinet call, with the same sheet
 * state, request and flag state.
 */
package com.brivofen.ui.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.brivofen.ui.platform.WebCabinetRequest
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VpnNavHost(
    webCabinet: @Composable (WebCabinetRequest, () -> Unit) -> Unit = { _, _ -> },
) {
        // Skipping the partially expanded state means the sheet has only hidden and expanded
        // positions.
        val webCabinetSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        val webCabinetRequest = remember { mutableStateOf<WebCabinetRequest?>(null) }
        val webCabinetClosedNotified = remember { mutableStateOf(false) }

        if (webCabinetRequest.value != null) {
            // Reading the state into a local gives a non-null value that the lambdas below can
            // capture.
            val wcRequest = webCabinetRequest.value ?: return
            // The scope lives only while this branch is composed, so its coroutines are cancelled
            // once the request is cleared.
            val cabinetScope = rememberCoroutineScope()
            ModalBottomSheet(
                onDismissRequest = {
                    cabinetScope.launch {
                        dismissWebCabinet(
                            sheetState = webCabinetSheetState,
                            request = wcRequest,
                            requestState = webCabinetRequest,
                            closedNotifiedState = webCabinetClosedNotified,
                        )
                    }
                },
                sheetState = webCabinetSheetState,
            ) {
                // One dismiss action shared by the drag handle and the cabinet view.
                val dismissCabinet: () -> Unit = remember(cabinetScope, webCabinetSheetState, wcRequest) {
                    {
                        cabinetScope.launch {
                            dismissWebCabinet(
                                sheetState = webCabinetSheetState,
                                request = wcRequest,
                                requestState = webCabinetRequest,
                                closedNotifiedState = webCabinetClosedNotified,
                            )
                        }
                    }
                }
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .fillMaxHeight(0.93f)
                ) {
                    WebCabinetDragHandle(
                        onDismiss = dismissCabinet,
                    )
                    // The weight gives the cabinet all height left below the drag handle, and the
                    // clip keeps its content inside the sheet's expanded shape.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .clip(BottomSheetDefaults.ExpandedShape),
                    ) {
                        webCabinet(wcRequest, dismissCabinet)
                    }
                }
            }
        }

}
