/*
 * Shows a full-width strip with a small rounded bar in its centre, and calls the caller's dismiss
 * callback when the strip is tapped or dragged far enough downwards. The drag threshold is turned
 * into pixels with the current density. The gesture coroutine restarts when that value changes.
 * Per-gesture drag state lives only inside that coroutine.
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
import androidx.compose.ui.unit.dp
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.web_cabinet_close
import org.jetbrains.compose.resources.stringResource

private val WEB_CABINET_DRAG_HANDLE_HEIGHT = 32.dp
private val WEB_CABINET_DRAG_HANDLE_BAR_WIDTH = 32.dp
private val WEB_CABINET_DRAG_HANDLE_BAR_HEIGHT = 4.dp
/**
 * Downward distance one gesture must add up to before dismissing; at density 2.0 this is 96 px.
 */
private val WEB_CABINET_DISMISS_DRAG_DISTANCE = 48.dp

// Drag handle of the web cabinet sheet: a tappable and vertically draggable bar that dismisses the sheet.
@Composable
private fun WebCabinetDragHandle(onDismiss: () -> Unit) {
    val colors = vpnColors()
    val closeLabel = stringResource(Res.string.web_cabinet_close)
    // The pointer coroutine is keyed only on the threshold, so this keeps it calling the latest
    // onDismiss without restarting when the caller passes a new lambda.
    val currentOnDismiss by rememberUpdatedState(onDismiss)
    val dismissDragDistancePx = with(LocalDensity.current) { WEB_CABINET_DISMISS_DRAG_DISTANCE.toPx() }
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
            .pointerInput(dismissDragDistancePx) {
                        // Both values are reset on drag start and cancel, so one gesture's total
                        // never carries into the next.
                        var accumulatedDrag = 0f
                        var dismissedDuringGesture = false
                        // dragAmount is positive downwards, so upward movement lowers the total.
                        // Example with a 96 px threshold: +60 then +40 gives 100, which dismisses
                        // on the second event; +60, -20, +40 gives 80, which does not.
                        detectVerticalDragGestures(
                            onDragStart = {
                                accumulatedDrag = 0f
                                dismissedDuringGesture = false
                            },
                            onDragCancel = {
                                accumulatedDrag = 0f
                                dismissedDuringGesture = false
                            },
                            onVerticalDrag = { change, dragAmount ->
                                change.consume()
                                accumulatedDrag += dragAmount
                                // Dismiss only once per gesture after dragging far enough downwards
                                if (!dismissedDuringGesture && accumulatedDrag >= dismissDragDistancePx) {
                                    // The flag is set before the callback so later events in the
                                    // same gesture skip it.
                                    dismissedDuringGesture = true
                                    currentOnDismiss()
                                }
                            },
                        )
            }
            .semantics(mergeDescendants = false) {
                // Uses the same text as the click label.
                contentDescription = closeLabel
            },
        contentAlignment = Alignment.Center,
    ) {
                // The inner bar has no input handlers; clipping to CircleShape rounds its 4 dp
                // ends into a pill.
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
