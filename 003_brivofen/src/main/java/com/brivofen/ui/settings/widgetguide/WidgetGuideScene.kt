/*
 * Gesture handlers and the demo loop share one mode flow. Each handler increments token, posts a
 * new Demo or User value, sets step synchronously, and launches its animations in the caller's
 * scope. drive() collects that flow, so mode changes only take effect while drive() is being
 * collected. snapTo() resets every animated value to the settled pose of one step.
 */
package com.brivofen.ui.settings.widgetguide

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import com.brivofen.ui.designsystem.AnimationConstants
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Drives all animation for the guide: a demo loop (shown until the user takes
 * over) and the handlers for the user's own gestures and jumps. This class owns
 * mutable animation state, so it is `@Stable`.
 *
 * Two modes (see [GuideMode]):
 *  - [GuideMode.Demo] — the scripted loop; a new mode value (which carries a new
 *    [token]) cancels it.
 *  - [GuideMode.User] — user in control; after a pause the demo restarts unless
 *    the widget step was reached.
 *
 * Under Reduce Motion there is no demo: the guide is held on a still frame and
 * only changes from explicit jumps ([reduced]).
 */
@Stable
class WidgetGuideScene(private val reduced: Boolean) {
    private companion object {
        const val HALF = 0.5f
    }

    /**
     * Every write in the shown code keeps step at 0 (docked), 1 (lifted with the size menu) or 2
     * (became the widget).
     */
    var step by mutableIntStateOf(0)
    var size by mutableStateOf(GuideWidgetSize.SMALL)

    /** Press depth, 0 = released, 1 = fully pressed. */
    val press = Animatable(0f)

    /** 0 = docked, 1 = lifted out (floating). */
    val lift = Animatable(0f)

    /** 0 = overlay panel, 1 = snapped into the widget (layout morph). */
    val morph = Animatable(0f)

    /** Shared fade for the content. */
    val contentAlpha = Animatable(1f)

    /**
     * The finger starts at VAULT_CENTER but is invisible until fingerAlpha rises.
     */
    val fingerX = Animatable(VAULT_CENTER.x)
    val fingerY = Animatable(VAULT_CENTER.y)
    val fingerAlpha = Animatable(0f)

    /** Finger scale. */
    val fingerScale = Animatable(1f)

    // User-takeover state. `token` makes every new mode value distinct so each
    // change reaches [drive]; `mode` selects playback.
    private var token = 0
    /**
     * The initial value is a Demo from step 0, so the demo starts as soon as drive() begins
     * collecting.
     */
    private val mode = MutableStateFlow<GuideMode>(GuideMode.Demo(0, token))

    /**
     * Runs the demo (or a still frame under Reduce Motion) while in
     * [GuideMode.Demo]; in [GuideMode.User] waits and then restarts the demo
     * unless the widget step was reached. Never returns.
     */
    suspend fun drive() {
        // collectLatest cancels the block for the previous value when a new one arrives, which
        // stops an in-flight demo or a pending restart wait. A StateFlow drops equal values, so
        // without the token bump a repeated Demo(0) would be ignored.
        mode.collectLatest { current ->
            when (current) {
                is GuideMode.Demo -> {
                    if (reduced) showStill(current.from) else runDemo(current.from)
                }

                is GuideMode.User -> {
                    if (!reduced) {
                        // After 4000 ms without a new mode, the demo restarts from step 0. Under
                        // Reduce Motion, User mode simply idles.
                        delay(4000)
                        if (step != 2) {
                            token++
                            mode.value = GuideMode.Demo(0, token)
                        }
                    }
                }
            }
        }
    }

    // — Demo control ————————————————————————————————————————————————————

    fun jumpTo(target: Int) {
        // The target is clamped, so jumpTo(5) plays from step 2 and jumpTo(-1) plays from step 0.
        token++
        mode.value = GuideMode.Demo(target.coerceIn(0, 2), token)
    }

    fun tryAgain(scope: CoroutineScope) {
        if (reduced) {
            jumpTo(0)
        } else {
            // User mode is entered here so the 4-second timer in drive() brings the demo back,
            // while snapTo(0) resets the visuals immediately.
            token++
            mode.value = GuideMode.User(token)
            scope.launch { snapTo(0) }
        }
    }

    /**
     * The user touched the guide: abandon the demo, hand control to the user and
     * settle the animations on the step the visuals currently show.
     */
    fun userTouched(scope: CoroutineScope): Int {
        // This must be read before mode is overwritten on the next lines.
        val demoWasPlaying = mode.value is GuideMode.Demo
        token++ // a new mode value cancels an in-flight demo beat
        mode.value = GuideMode.User(token) // then hand control to the user
        // Settle on the step the visuals currently show.
        step = when {
            (morph.value > 0f || morph.isRunning) -> if (demoWasPlaying) 0 else 2 // morphing towards the widget
            (lift.value >= HALF) -> 1 // lifted
            else -> 0 // docked
        }
        // Morph progress wins over lift. A morph caught at 0.3 during the demo settles to 0, but
        // the same morph during user control settles to 2. With no morph and lift at 0.6, the step
        // settles to 1.
        val settled = step
        scope.launch {
            contentAlpha.snapTo(1f) // make sure the content is visible again
            // These child launches fade the finger and release the press in parallel with the lift
            // or morph animation below.
            launch { fingerAlpha.animateTo(0f, guideMotion(reduced, 260)) }
            launch { press.animateTo(0f, guideMotion(reduced, 280)) }
            // Settling back to the start while a morph is showing: reset both
            // lift and morph before animating.
            if (settled == 0 && morph.value > 0f) {
                // Snapping both values jumps straight to the docked pose instead of unwinding a
                // half-done morph, leaving lift.animateTo(0f) nothing to travel.
                lift.snapTo(0f)
                morph.snapTo(0f)
            }
            when (settled) {
                0 -> lift.animateTo(0f, guideMotion(reduced, 280))
                1 -> lift.animateTo(1f, guideMotion(reduced, 280))
                2 -> morph.animateTo(1f, guideMotion(reduced, 420))
            }
        }
        // The settled step is returned synchronously, before any animation has run.
        return settled
    }

    /** The press changed: press in on hold, release otherwise. */
    fun holding(down: Boolean, scope: CoroutineScope) {
        scope.launch {
            if (down) {
                // Pressing takes 550 ms with InOut easing, and releasing takes 280 ms. A new
                // animateTo on the same Animatable cancels the running one, so releasing mid-press
                // reverses from the current depth.
                press.animateTo(1f, guideMotion(reduced, 550, AnimationConstants.Easings.InOut))
            } else {
                press.animateTo(0f, guideMotion(reduced, 280))
            }
        }
    }

    /** The hold completed: open the size menu. */
    fun held(scope: CoroutineScope) {
        // The step changes before openMenu runs, so readers of step see 1 during the menu
        // animation.
        step = 1
        scope.launch { openMenu(reduced) }
    }

    /**
     * A tap while the menu is open: a size glyph picks that size and becomes the
     * widget; a tap elsewhere in the menu is ignored; outside it dismisses the menu.
     */
    fun menuTapped(point: Offset, scope: CoroutineScope) {
        // Any glyph other than SMALL or MEDIUM, or no glyph at all, maps to null.
        val chosen = when (glyphAt(point)) {
            SizeGlyph.SMALL -> GuideWidgetSize.SMALL
            SizeGlyph.MEDIUM -> GuideWidgetSize.MEDIUM
            else -> null
        }
        when {
            chosen != null -> {
                size = chosen
                step = 2
                scope.launch { becomeWidget(reduced) }
            }

            // A tap inside MENU_RECT that misses every glyph keeps the menu open without any
            // change.
            MENU_RECT.contains(point) -> Unit

            else -> {
                // A tap outside the menu returns to the docked step and lowers the lift.
                step = 0
                scope.launch { lift.animateTo(0f, guideMotion(reduced, 280)) }
            }
        }
    }

    /** Snap all animated state to a step's settled values. */
    suspend fun snapTo(target: Int) {
        // Only one pose is set: step 1 gives lift 1 and morph 0, step 2 gives lift 0 and morph 1,
        // and step 0 gives both 0.
        step = target
        fingerAlpha.snapTo(0f)
        press.snapTo(0f)
        lift.snapTo(if (target == 1) 1f else 0f)
        morph.snapTo(if (target == 2) 1f else 0f)
        contentAlpha.snapTo(1f)
    }
}
