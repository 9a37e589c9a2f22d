/*
 * Wraps Material 3's ModalBottomSheet so app sheets share one look: the container takes
 * vpnColors().navBarBackground and the default drag handle takes the outline color. The default
 * sheet state skips the partially expanded stop, so a sheet opens straight to full height unless
 * the caller passes its own state.
 */
package com.brivofen.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.brivofen.ui.designsystem.vpnColors

/**
 * Shared modal bottom sheet shell around [ModalBottomSheet].
 * [containerColor] defaults to [vpnColors].navBarBackground.
 */
@Composable
fun BottomSheetContainer(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    sheetState: SheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    containerColor: Color = vpnColors().navBarBackground,
    dragHandle: (@Composable () -> Unit)? = { BottomSheetDragHandle() },
    sheetMaxWidth: Dp = BottomSheetDefaults.SheetMaxWidth,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Every parameter is passed through unchanged, and passing null for dragHandle shows the sheet
    // with no grab bar.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = modifier,
        sheetState = sheetState,
        sheetMaxWidth = sheetMaxWidth,
        containerColor = containerColor,
        dragHandle = dragHandle,
        content = content,
    )
}

/** The grab bar on top of [BottomSheetContainer] sheets. */
@Composable
fun BottomSheetDragHandle() {
    // Keeps the default handle shape and only changes its color.
    BottomSheetDefaults.DragHandle(color = vpnColors().outline)
}
