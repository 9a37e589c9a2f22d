/*
 * Routes each gesture's first press, converted to dp screen coordinates that are mirrored for RTL,
 * according to the scene's current step. On the hold step, a press over the icon starts a timed
 * hold. On the size step, a press on a resize handle starts a resize.
 */
package com.brivofen.ui.settings.widgetguide

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.LayoutDirection
import kotlinx.coroutines.CoroutineScope

/** Translates raw pointer input into scene intent. */
fun Modifier.widgetGuideGestures(
    scene: WidgetGuideScene,
    scope: CoroutineScope,
    direction: LayoutDirection,
): Modifier = pointerInput(scene, direction) {
    // Maps a local pointer position to screen coordinates in dp, mirrored for RTL layouts.
    fun Offset.toScreen(): Offset {
        // In RTL, x is measured from the right edge: with a width of 400 px, x 100 becomes 300
        // before the dp conversion.
        val x = if (direction == LayoutDirection.Rtl) size.width - this.x else this.x
        return Offset(x.toDp().value, y.toDp().value)
    }
    awaitEachGesture {
        // Because requireUnconsumed is false, a press already consumed elsewhere still starts a
        // gesture here.
        val down = awaitFirstDown(requireUnconsumed = false)
        val at = down.position.toScreen()
        when (scene.step) {
            STEP_HOLD -> if (VAULT_HIT.contains(at)) {
                down.consume()
                holdIcon(scene, scope) { it.toScreen() }
            }
            STEP_SIZE -> {
                // The size menu is open: a tap picks a size, or dismisses the menu outside it.
                down.consume()
                scene.menuTapped(at, scope)
            }
            else -> Unit
        }
    }
}

/**
 * Holds the icon; a press released within the timeout cancels the hold, otherwise the menu
 * opens and a release over a menu glyph taps it.
 */
private suspend fun AwaitPointerEventScope.holdIcon(
    scene: WidgetGuideScene,
    scope: CoroutineScope,
    toScreen: (Offset) -> Offset,
) {
    scene.holding(true, scope)
    // This is set only when an up or a cancel arrives within 550 ms; a timeout leaves it false.
    var ended = false
    withTimeoutOrNull(550L) {
        waitForUpOrCancellation()
        ended = true
    }
    if (ended) {
        scene.holding(false, scope)
        return
    }
    scene.held(scope)
    // If the pointer is cancelled after the menu opens, no tap is reported.
    val up = waitForUpOrCancellation() ?: return
    val at = toScreen(up.position)
    if (glyphAt(at) != null) {
        scene.menuTapped(at, scope)
    }
}
