/*
 * Draws a full-width strip with a small centred grip bar that dismisses the web cabinet. One
 * localized label serves as both the click action label and the content description. Drag state
 * lives inside the pointerInput block, which is keyed on the pixel threshold.
 */
package com.brivofen.ui.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.web_cabinet_close
import org.jetbrains.compose.resources.stringResource

// Handle bar of the web cabinet: a click, or a downward drag past the dismiss distance, calls onDismiss.
@Composable
internal fun WebCabinetDragHandle(onDismiss: () -> Unit) {
    val colors = vpnColors()
    val closeLabel = stringResource(Res.string.web_cabinet_close)
    // The click and drag lambdas outlive recompositions, and pointerInput is not keyed on
    // onDismiss, so this keeps them calling the latest callback without restarting gesture
    // detection.
    val currentOnDismiss by rememberUpdatedState(onDismiss)
    val density = LocalDensity.current
    // Drag amounts arrive in pixels, so the threshold is converted here; as the pointerInput key,
    // a density change restarts the detector with the new value.
    val dismissDistancePx = with(density) { WEB_CABINET_DISMISS_DRAG_DISTANCE.toPx() }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(WEB_CABINET_DRAG_HANDLE_HEIGHT)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClickLabel = closeLabel,
                onClick = { currentOnDismiss() },
            )
            .pointerInput(dismissDistancePx) {
                // Reset on each drag start and cancel, so every gesture measures from zero;
                // downward moves add and upward moves subtract, so with a 100px threshold, 60
                // down, 30 up, then 70 down reaches 100.
                var dragDistance = 0f
                var dismissed = false
                detectVerticalDragGestures(
                    onDragStart = {
                        dragDistance = 0f
                        dismissed = false
                    },
                    onDragCancel = {
                        dragDistance = 0f
                        dismissed = false
                    },
                    onVerticalDrag = { change, dragAmount ->
                        change.consume()
                        dragDistance += dragAmount
                        if (!dismissed && dragDistance >= dismissDistancePx) {
                            dismissed = true
                            currentOnDismiss()
                        }
                    },
                )
            }
            .semantics { contentDescription = closeLabel },
        contentAlignment = Alignment.Center,
    ) {
        // The visible grip is centred by contentAlignment and clipped to a pill shape.
        Box(
            modifier = Modifier
                .size(width = WEB_CABINET_DRAG_HANDLE_BAR_WIDTH, height = WEB_CABINET_DRAG_HANDLE_BAR_HEIGHT)
                .clip(CircleShape)
                .background(colors.switchTrackOff),
        )
    }
}
