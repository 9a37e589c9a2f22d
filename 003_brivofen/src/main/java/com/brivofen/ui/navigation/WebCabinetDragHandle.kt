/*
 * Draws a full-width drag handle that closes the web cabinet when tapped or dragged downward.
 * Taps, vertical drags and accessibility labels all lead to the same dismiss callback.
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.web_cabinet_close
import org.jetbrains.compose.resources.stringResource

@Composable
internal fun WebCabinetDragHandle(
    onDismiss: () -> Unit,
) {
    val colors = vpnColors()
    val closeLabel = stringResource(Res.string.web_cabinet_close)
    // Both the click lambda and the gesture block read this holder, so a new onDismiss takes
    // effect without restarting the drag detector, which is keyed only on the pixel distance.
    val currentOnDismiss = rememberUpdatedState(onDismiss)
    // The threshold is converted to pixels for the current density. For instance, 40.dp at density
    // 2.5 gives 100px. A density change alters this key and restarts gesture detection.
    val dismissDistancePx = with(LocalDensity.current) {
        WEB_CABINET_DISMISS_DRAG_DISTANCE.toPx()
    }
    // The whole full-width row is the hit target, and a tap dismisses without any ripple
    // indication.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(WEB_CABINET_DRAG_HANDLE_HEIGHT)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClickLabel = closeLabel,
                onClick = { currentOnDismiss.value() },
            )
            .pointerInput(dismissDistancePx) {
                // Dismiss once the handle is dragged down far enough, at most once per gesture.
                var draggedDown = 0f
                // Both values are reset on drag start and on cancel, so each gesture begins from
                // zero.
                var dismissed = false
                // Positive deltas mean downward movement, so the net distance counts. Moving up
                // 30px and then down 100px totals 70px, which stays below a 100px threshold.
                detectVerticalDragGestures(
                    onDragStart = {
                        draggedDown = 0f
                        dismissed = false
                    },
                    onDragCancel = {
                        draggedDown = 0f
                        dismissed = false
                    },
                    onVerticalDrag = { change, delta ->
                        change.consume()
                        draggedDown += delta
                        if (!dismissed && draggedDown >= dismissDistancePx) {
                            // The flag is set before the callback so later drag events in the same
                            // gesture cannot fire it again.
                            dismissed = true
                            currentOnDismiss.value()
                        }
                    },
                )
            }
            .semantics {
                contentDescription = closeLabel
                onClick(label = closeLabel, action = null)
            },
        contentAlignment = Alignment.Center,
    ) {
        // The small rounded bar is only visual and stays centered inside the larger touch area.
        Box(
            modifier = Modifier
                .size(
                    width = WEB_CABINET_DRAG_HANDLE_BAR_WIDTH,
                    height = WEB_CABINET_DRAG_HANDLE_BAR_HEIGHT,
                )
                .clip(CircleShape)
                .background(colors.switchTrackOff),
        )
    }
}
