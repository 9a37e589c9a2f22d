/*
 * Builds a modal dialog shell for promotions and a close button for use inside it. PromotionDialog
 * reads the current window size, takes a fixed margin off each side, and clamps the result to a
 * width and height cap. The Surface then holds caller content in a Box. Back press, an outside tap
 * or PromotionCloseButton all call the same onDismiss.
 */
package com.brivofen.ui.products

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.brivofen.ui.designsystem.VpnElevation
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.rememberWindowSizeDp
import com.brivofen.ui.designsystem.vpnColors
import kotlin.ranges.coerceIn

/**
 * Default for maxWidth; callers may pass a smaller value.
 */
private val PROMOTION_MAX_WIDTH = 480.dp
/**
 * Fixed height cap; callers cannot override it.
 */
private val PROMOTION_MAX_HEIGHT = 680.dp
private val PROMOTION_BORDER = 1.dp

/**
 * Modal scaffold for promotional overlays, sized to the window and capped at
 * [maxWidth]; callers supply content via [content].
 */
@Composable
fun PromotionDialog(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    maxWidth: Dp = PROMOTION_MAX_WIDTH,
    content: @Composable BoxScope.() -> Unit,
) {
    val window = rememberWindowSizeDp()
    // coerceIn throws if maxWidth is below 1.dp, so callers must pass at least that. On a wide
    // window the width stops at maxWidth (480dp by default). The 1dp floor keeps a tiny window
    // from giving a negative width.
    val dialogWidth = (window.width - VpnSpacing.xxl * 2).coerceIn(1.dp, maxWidth)
    val dialogHeight = (window.height - VpnSpacing.xxl * 2).coerceIn(1.dp, PROMOTION_MAX_HEIGHT)

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true,
            usePlatformDefaultWidth = false,
        ),
    ) {
        Surface(
            modifier = modifier
                .width(dialogWidth)
                .heightIn(max = dialogHeight),
            shape = RoundedCornerShape(VpnRadius.sheetTop),
            color = MaterialTheme.colorScheme.background,
            border = BorderStroke(
                PROMOTION_BORDER,
                vpnColors().divider,
            ),
            shadowElevation = VpnElevation.level4,
        ) {
            // Children start at the top-left; BoxScope lets callers align others, such as the
            // close button.
            Box(contentAlignment = Alignment.TopStart) {
                content()
            }
        }
    }
}

/** Dismiss button for promotional overlays; optionally takes focus when shown. */
@Composable
fun PromotionCloseButton(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    initialFocus: Boolean = false,
) {
    // Remembered so the same requester stays attached to the button across recompositions.
    val focusRequester = remember { FocusRequester() }

    IconButton(
        onClick = onDismiss,
        modifier = modifier
            .padding(VpnSpacing.sm)
            .focusRequester(focusRequester),
    ) {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "Close",
        )
    }

    // Keyed on initialFocus, so it runs again when the flag changes. It starts after composition,
    // once the requester is attached.
    LaunchedEffect(initialFocus) {
        if (initialFocus) {
            focusRequester.requestFocus()
        }
    }
}
