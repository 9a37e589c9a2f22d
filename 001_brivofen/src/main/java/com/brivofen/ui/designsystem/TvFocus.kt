package com.brivofen.ui.designsystem

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.border
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * DPAD/TV focus conventions.
 *
 * - screens: [rememberTvInitialFocus] for the primary affordance
 * - clickable rows/cards: [tvFocusableRow] (adds focus ring + bring-into-view)
 * - other focusable elements: [tvFocusRing]
 */
val LocalIsTv: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf<Boolean> { false }
/** The same local as [LocalIsTv], under the spelling some callers use. */
@get:JvmName("localIsTv")
val localIsTv: ProvidableCompositionLocal<Boolean> = LocalIsTv

private const val TV_FOCUS_ATTEMPTS = 10

/** Visible focus ring and optional focus scale on TV; no-op off TV. */
fun Modifier.tvFocusRing(
    shape: Shape = RoundedCornerShape(14.dp),
    scaleOnFocus: Float = 1f,
): Modifier = composed {
    if (!LocalIsTv.current) return@composed this
    var focused by remember { mutableStateOf(false) }
    val ringColor = MaterialTheme.colorScheme.onPrimaryContainer
    val gapColor = MaterialTheme.colorScheme.background
    val reduced = LocalReducedMotion.current
    // With reduced motion the focus scale stays at 1f.
    val scale by animateFloatAsState(
        targetValue = if (focused && !reduced) scaleOnFocus else 1f,
        label = "tvFocusScale",
    )
    // hasFocus is also true when a descendant holds focus, so a container shows the ring for a
    // focused child.
    this
        .onFocusChanged { focused = it.hasFocus }
        .graphicsLayer {
            // Scaling in the graphics layer leaves layout size unchanged, so neighbours do not
            // shift.
            scaleX = scale
            scaleY = scale
        }
        .then(
            if (focused) {
                // The 2dp ring sits outside the 4dp gap border in the chain and draws over it,
                // leaving a 2dp background-colored band inside the ring.
                Modifier
                    .border(2.dp, ringColor, shape)
                    .border(4.dp, gapColor, shape)
            } else Modifier,
        )
}

/**
 * Attaches [requester] to this element and scrolls the element into view
 * when it gains focus.
 */
fun Modifier.tvBringIntoViewOnFocus(
    requester: BringIntoViewRequester,
    scope: CoroutineScope,
): Modifier =
    this
        .bringIntoViewRequester(requester)
        .onFocusChanged { if (it.isFocused) scope.launch { requester.bringIntoView() } }

/** Focus ring + bring-into-view for a clickable list row; no-op off TV. */
@Composable
fun Modifier.tvFocusableRow(shape: Shape = RectangleShape): Modifier {
    val isTv = LocalIsTv.current
    // Remembered before the TV check so the composition's remember calls stay the same on and off
    // TV.
    val requester = remember { BringIntoViewRequester() }
    val scope = rememberCoroutineScope()
    return if (isTv) {
        this
            .tvFocusRing(shape = shape)
            .tvBringIntoViewOnFocus(requester, scope)
    } else this
}

/**
 * Requests initial focus on TV, again whenever [key] changes. Apply the
 * returned requester via Modifier.focusRequester on the target affordance.
 * No-op off TV.
 */
@Composable
fun rememberTvInitialFocus(key: Any? = Unit): FocusRequester {
    val isTv = LocalIsTv.current
    val requester = remember { FocusRequester() }
    // A change of isTv or key cancels any pending retry loop and starts a new one.
    LaunchedEffect(isTv, key) {
        if (isTv) requester.requestFocusWithRetry()
    }
    return requester
}

/**
 * `requestFocus()` returns false when the focusable isn't attached yet;
 * tries up to [TV_FOCUS_ATTEMPTS] times, waiting a frame after each failed
 * attempt. Returns whether focus was taken.
 */
suspend fun FocusRequester.requestFocusWithRetry(): Boolean {
    repeat(TV_FOCUS_ATTEMPTS) {
        // requestFocus can throw when the requester is not yet attached to a focusRequester
        // modifier, so a throw counts as a failed attempt, the same as false.
        if (runCatching { requestFocus(FocusDirection.Enter) }.getOrDefault(false)) return true
        // One frame per failed attempt, so up to 10 frames (about 166 ms at 60 Hz) before giving
        // up. The wait also runs after the last attempt.
        withFrameNanos { }
    }
    return false
}
