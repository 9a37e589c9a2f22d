/*
 * Content of the modal bottom sheet hosting the web cabinet: a drag handle above the platform's
 * cabinet view. The handle and the cabinet content share one dismiss action, which launches
 * dismissWebCabinet with the sheet state, the request and the flag state.
 */
package com.brivofen.ui.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.brivofen.ui.platform.WebCabinetRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun WebCabinetSheetContent(
    cabinetScope: CoroutineScope,
    webCabinetSheetState: SheetState,
    wcRequest: WebCabinetRequest,
    webCabinetRequest: MutableState<WebCabinetRequest?>,
    webCabinetClosedNotified: MutableState<Boolean>,
    webCabinet: @Composable (WebCabinetRequest, () -> Unit) -> Unit,
) {
    // One dismiss action shared by the drag handle and the cabinet view.
    val dismissCabinet: () -> Unit = remember(cabinetScope, webCabinetSheetState, wcRequest) {
        {
            cabinetScope.launch {
                dismissWebCabinet(
                    sheetState = webCabinetSheetState,
                    webCabinetRequestValue = wcRequest,
                    webCabinetRequestState = webCabinetRequest,
                    webCabinetClosedNotifiedState = webCabinetClosedNotified,
                )
            }
        }
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(WEB_CABINET_SHEET_HEIGHT_FRACTION)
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
