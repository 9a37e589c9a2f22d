/*
 * Shows a bottom-anchored dialog card that walks the user through three steps for placing the
 * widget on the home screen. WidgetGuideDialog owns a MutableTransitionState shared with
 * AnimatedVisibility: every dismissal path (back or outside request, scrim tap, "Got it") runs
 * through one leave lambda, which starts the exit animation, and onDismiss fires only after that
 * animation settles. WidgetGuideCard holds the guide scene, whose step index drives the caption,
 * the aside, the step dots and the reduced-motion Next button. Steps change by horizontal swipes,
 * dot taps, Next or "Try again", and each one hands a target index to the scene.
 */
package com.brivofen.ui.settings.widgetguide

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.brivofen.ui.components.EnsureFullscreenDialogWindow
import com.brivofen.ui.components.fullscreenDialogProperties
import com.brivofen.ui.designsystem.AnimationConstants
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.fadeSpec
import com.brivofen.ui.designsystem.localReducedMotion
import com.brivofen.ui.designsystem.tweenOrSnap
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.designsystem.components.VpnButton
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.common_got_it
import com.brivofen.ui.resources.common_next
import com.brivofen.ui.resources.settings_widget_instructions_title
import com.brivofen.ui.resources.widget_guide_other_way
import com.brivofen.ui.resources.widget_guide_step_cd
import com.brivofen.ui.resources.widget_guide_step_done
import com.brivofen.ui.resources.widget_guide_step_hold
import com.brivofen.ui.resources.widget_guide_step_size
import com.brivofen.ui.resources.widget_guide_try_again
import com.brivofen.ui.resources.widget_guide_try_hint

import kotlin.math.abs

import kotlinx.coroutines.flow.first

import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/**
 * The "How to add the widget" dialog — a step-by-step guide for placing the VPN widget on the
 * home screen.
 *
 * ### Entry / exit
 *
 * We own the [AnimatedVisibility] so the close can be *delayed* until the card is actually gone:
 * dismissing flips the target state to false and waits for
 * `snapshotFlow { visibleState.isIdle && !visibleState.currentState }`, which is only true
 * once the exit animation has finished. Only then is the owner notified.
 *  - **Entry** ([guideEnter]) — fade plus a `slideInVertically` from the card's full height
 *    on a non-bouncy spring; fade-only under reduced motion.
 *  - **Exit** ([guideExit]) — fade plus `slideOutVertically` on `tween(220, out)`; fade-only
 *    under reduced motion.
 *  - **Dismiss** — `leave()` flips the target state to false; the `LaunchedEffect` waits for the
 *    exit transition to finish before calling `onDismiss`.
 *
 * ### Layout
 *
 * The card is bottom-center-aligned, fills the width up to [CARD_MAX_WIDTH] and is capped to the
 * available height with `heightIn(max = maxHeight)`. Its content is `verticalScroll`, so it
 * scrolls on short windows.
 */
@Composable
public fun WidgetGuideDialog(
    onDismiss: () -> Unit,
) {
    // Read once per composition and passed to both transition builders, so the enter and exit
    // specs follow the current reduced-motion setting each time this recomposes.
    val reducedMotion = localReducedMotion.current
    // ---- Mount / dismiss management ----
    // The target state flips to false on dismiss and the AnimatedVisibility animates the exit.
    val visibleState = remember { MutableTransitionState(false).apply { targetState = true } }
    // One-way flag: it is set by leave and never reset, so the exit sequence and the onDismiss
    // call can each happen at most once for this dialog instance.
    var leaving by remember { mutableStateOf(false) }
    // The effect below is keyed only on leaving, so it is not restarted when the caller passes a
    // new lambda; reading through this updated state makes it call the latest onDismiss.
    val currentOnDismiss by rememberUpdatedState(onDismiss)

    // Notify the owner only once the exit transition has fully settled.
    LaunchedEffect(leaving) {
        // The effect also runs at first composition with leaving false and does nothing; it
        // restarts with true exactly once, when leave is called.
        if (leaving) {
            // isIdle means the current state has reached the target, and currentState false means
            // fully hidden. Right after mount the current state is false but the target is true,
            // so isIdle is false and this cannot match until a real exit completes.
            snapshotFlow { visibleState.isIdle && !visibleState.currentState }
                .first { it }
            // Runs only after the card has fully disappeared, so the owner can drop the dialog
            // without cutting the exit animation short.
            currentOnDismiss()
        }
    }

    // Flip to "invisible" and arm the delayed dismiss.
    val leave: () -> Unit = {
        if (!leaving) {
            // The flag is checked and set before the target flips, so a second scrim tap or back
            // press during the exit is ignored.
            leaving = true
            visibleState.targetState = false
        }
    }

    // If we are leaving and the exit has fully settled, stop emitting.
    if (leaving && visibleState.isIdle && !visibleState.currentState) return

    // Once the exit has settled, the early return above stops emitting this Dialog, which removes
    // its window. The system dismiss request is routed to leave, so back presses animate out
    // instead of closing at once.
    Dialog(
        onDismissRequest = leave,
        properties = fullscreenDialogProperties,
    ) {
        EnsureFullscreenDialogWindow()
        // The dialog fills the screen; the card is anchored bottom-center below.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Remembered so the same source survives recompositions; together with indication =
            // null, taps on the backdrop show no ripple.
            val scrim = remember { MutableInteractionSource() }
            // Passive tap-to-dismiss backdrop without ripple, hidden from accessibility.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clickable(interactionSource = scrim, indication = null, onClick = leave)
                    .clearAndSetSemantics { },
            )
            // Inset from the system bars; `maxHeight` caps the card to the visible area.
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.safeDrawing)
                    .padding(horizontal = VpnSpacing.lg, vertical = VpnSpacing.md),
                contentAlignment = Alignment.BottomCenter,
            ) {
                // Because visibleState starts hidden with a visible target, the entry transition
                // plays on first show rather than the card appearing already in place.
                AnimatedVisibility(
                    visibleState = visibleState,
                    enter = guideEnter(reducedMotion),
                    exit = guideExit(reducedMotion),
                ) {
                    // The card's own close button gets leave too, so "Got it" follows the same
                    // delayed-dismiss path as a scrim tap or back press.
                    WidgetGuideCard(
                        onDismiss = leave,
                        modifier = Modifier
                            // Fill the width up to the readable max width, and cap the height
                            // to the available space.
                            .widthIn(max = CARD_MAX_WIDTH)
                            .fillMaxWidth()
                            .heightIn(max = maxHeight),
                    )
                }
            }
        }
    }
}

/**
 * Width cap for the card; on wide windows the card stops at 440dp and is centered by the
 * bottom-center alignment, while narrower windows make it fill the padded width.
 */
private val CARD_MAX_WIDTH = 440.dp
private val CARD_CORNER = 28.dp
private val CARD_SHADOW = 16.dp
/**
 * Shared minimum height for text buttons and for the aside box, which keeps the step area the same
 * height whether it shows a hint, a button or nothing.
 */
private val TEXT_BUTTON_MIN_HEIGHT = 48.dp
private val DOT_SIZE = 6.dp
private val ACTIVE_DOT_WIDTH = 20.dp
/**
 * The dot touch target is 28x32dp while the visible dot is only 6dp (20dp when active), which
 * makes small dots easier to tap.
 */
private val DOT_TARGET_WIDTH = 28.dp
private val DOT_TARGET_HEIGHT = 32.dp
/**
 * Converted to pixels at drag end with the pointer scope's density, so the distance a drag must
 * travel is the same physical length on every screen.
 */
private val SWIPE_THRESHOLD = 48.dp

/**
 * The guide card — the rounded surface with title, guide canvas, caption, step dots, footnote
 * and close button. It owns the guide scene.
 */
@Composable
public fun WidgetGuideCard(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = vpnColors()
    val reducedMotion = localReducedMotion.current
    // The scene holds the current step; every step-driven element below reads scene.step, and all
    // step changes go through the scene's jumpTo or tryAgain.
    val scene = rememberWidgetGuideScene()
    // Scope tied to this card's composition, handed to tryAgain so any work it starts is cancelled
    // when the card leaves composition.
    val scope = rememberCoroutineScope()
    // Passed to the swipe handler so that "forward" follows reading direction.
    val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl

    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(CARD_CORNER),
        color = colors.surface,
        border = BorderStroke(1.dp, colors.outline),
        shadowElevation = CARD_SHADOW,
    ) {
        // Scrollable so it never clips on short windows; it only scrolls when the content
        // exceeds the height cap from the modifier.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(top = VpnSpacing.xl, bottom = VpnSpacing.lg),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Title right at the top of the card.
            Text(
                text = stringResource(Res.string.settings_widget_instructions_title),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = VpnSpacing.xxl)
                    .semantics { heading() },
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.SemiBold,
                color = colors.textPrimary,
                textAlign = TextAlign.Center,
            )

            Spacer(Modifier.height(VpnSpacing.md))

            // The guide animation.
            Box(
                modifier = Modifier.padding(horizontal = VpnSpacing.lg),
                contentAlignment = Alignment.TopStart,
            ) {
                // The scene is passed whole, so the canvas and the step widgets below all draw
                // from the same state.
                WidgetGuideCanvas(scene = scene)
            }

            Spacer(Modifier.height(VpnSpacing.md))

            // Caption and aside; horizontal swipes over this group page the guide by one step.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .stepSwipes(scene, isRtl)
                    .padding(horizontal = VpnSpacing.xxl),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Caption and aside both read scene.step, so they switch together whenever the
                // step changes from any source.
                StepCaption(step = scene.step)

                StepAside(
                    step = scene.step,
                    onTryAgain = { scene.tryAgain(scope) },
                )
            }

            // Dots report indices 0 to 2 and hand them straight to jumpTo.
            GuideStepDots(current = scene.step, onPick = scene::jumpTo)

            Spacer(Modifier.height(VpnSpacing.md))

            // Footnote + close button share one side padding so they stay aligned.
            Text(
                text = stringResource(Res.string.widget_guide_other_way),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = VpnSpacing.xxl),
                style = MaterialTheme.typography.bodySmall,
                color = colors.textSecondary,
                textAlign = TextAlign.Center,
            )

            Spacer(Modifier.height(VpnSpacing.lg))

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = VpnSpacing.xxl),
                horizontalAlignment = Alignment.Start,
            ) {
                VpnButton(text = stringResource(Res.string.common_got_it), onClick = onDismiss, fullWidth = true)
                // Under reduced motion, offer a "Next" text button on every step except the last.
                if (reducedMotion && scene.step != 2) {
                    TextButton(
                        onClick = { scene.jumpTo(scene.step + 1) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = TEXT_BUTTON_MIN_HEIGHT),
                    ) {
                        Text(
                            text = stringResource(Res.string.common_next),
                            color = colors.textSecondary,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                }
            }
        }
    }
}

/**
 * The three guide steps, reached by swipe, by tapping a dot, or by Next.
 */
private val GUIDE_STEPS = listOf(
    Res.string.widget_guide_step_hold,
    Res.string.widget_guide_step_size,
    Res.string.widget_guide_step_done,
)

/**
 * Pages the guide by one step when a horizontal drag travels farther than [SWIPE_THRESHOLD].
 * In RTL the drag direction that counts as "forward" is swapped.
 */
private fun Modifier.stepSwipes(scene: WidgetGuideScene, isRtl: Boolean): Modifier =
    pointerInput(scene, isRtl) {
        // Drag distance summed in pixels for the current gesture. pointerInput is keyed on scene
        // and isRtl, so the detector restarts with fresh values if either changes.
        var accum = 0f
        detectHorizontalDragGestures(
            onDragStart = { accum = 0f },
            onHorizontalDrag = { change, dx -> change.consume(); accum += dx },
            onDragEnd = {
                if (abs(accum) > SWIPE_THRESHOLD.toPx()) {
                    // Example in LTR with a threshold of about 144px at 3x density: a leftward
                    // drag summing to -200px passes the threshold and gives towardEnd true, so the
                    // step goes up by one. In RTL the same drag moves back one step.
                    val towardEnd = if (isRtl) accum > 0f else accum < 0f
                    // No range check happens here, so from step 0 a backward swipe passes -1 and
                    // from step 2 a forward swipe passes 3; handling those values is left to
                    // jumpTo.
                    scene.jumpTo(scene.step + if (towardEnd) 1 else -1)
                }
            },
        )
    }

// All captions are stacked and cross-faded (snapped under reduced motion); only the current one
// is exposed to accessibility.
@Composable
private fun StepCaption(step: Int) {
    val reducedMotion = localReducedMotion.current
    Box(contentAlignment = Alignment.Center) {
        // All three captions are always composed in one Box, so the box takes the size of the
        // tallest caption and the layout does not jump when the step changes.
        GUIDE_STEPS.forEachIndexed { idx, resource ->
            val alpha by animateFloatAsState(
                targetValue = if (idx == step) 1f else 0f,
                animationSpec = tweenOrSnap(
                    200,
                    reducedMotion,
                    AnimationConstants.Easings.out,
                ),
                label = "guideCaption",
            )
            // Alpha is applied in graphicsLayer, so the cross-fade redraws without a new layout.
            // Hidden captions still take up space but have their semantics cleared, so screen
            // readers announce only the current one.
            Text(
                text = stringResource(resource),
                modifier = Modifier
                    .fillMaxWidth()
                    .graphicsLayer { this.alpha = alpha }
                    .then(if (idx == step) Modifier else Modifier.clearAndSetSemantics { }),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
                color = vpnColors().textPrimary,
                textAlign = TextAlign.Center,
            )
        }
    }
}

// Per-step aside beneath the caption: step 0's hint, step 2's "Try again". Kept at a fixed
// minimum height so the card doesn't reflow as the step changes.
@Composable
private fun StepAside(step: Int, onTryAgain: () -> Unit) {
    val colors = vpnColors()
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = TEXT_BUTTON_MIN_HEIGHT),
        contentAlignment = Alignment.Center,
    ) {
        // Step 1 gets no aside, but the outer box keeps its minimum height, so the dots below stay
        // where they are.
        when (step) {
            0 -> Text(
                text = stringResource(Res.string.widget_guide_try_hint),
                style = MaterialTheme.typography.bodyMedium,
                color = colors.textSecondary,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
            // Only step 2 offers this button; its callback runs scene.tryAgain in the card's
            // coroutine scope.
            2 -> TextButton(
                onClick = onTryAgain,
                modifier = Modifier.heightIn(min = TEXT_BUTTON_MIN_HEIGHT),
            ) {
                Text(
                    text = stringResource(Res.string.widget_guide_try_again),
                    color = colors.accentInk,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
            else -> Unit
        }
    }
}

/**
 * Clamps out-of-range pages to a valid caption, for example -1 gives step 0 and 5 gives step 2, so
 * a lookup here never throws.
 */
private fun guideStep(page: Int): StringResource = GUIDE_STEPS[page.coerceIn(0, GUIDE_STEPS.lastIndex)]

// Step indicator: a pill for the current step, a small dot otherwise, with animated width and
// color. Tapping a dot jumps to its step. Reduced motion snaps the animations via tweenOrSnap.
@Composable
private fun GuideStepDots(current: Int, onPick: (Int) -> Unit) {
    val reducedMotion = localReducedMotion.current
    val colors = vpnColors()
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The count 3 is written out here and in the description below, and it must match the size
        // of GUIDE_STEPS.
        repeat(3) { idx ->
            val active = idx == current
            // The active dot grows from 6dp to 20dp; the previous one shrinks back at the same
            // time over 300ms, or snaps when motion is reduced.
            val width by animateDpAsState(
                targetValue = if (active) ACTIVE_DOT_WIDTH else DOT_SIZE,
                animationSpec = tweenOrSnap(300, reducedMotion, AnimationConstants.Easings.inOut),
                label = "guideDotWidth",
            )
            val color by animateColorAsState(
                targetValue = if (active) colors.accent else colors.textSecondary.copy(alpha = 0.4f),
                animationSpec = tweenOrSnap(300, reducedMotion, AnimationConstants.Easings.tint),
                label = "guideDotColor",
            )
            // Each dot announces its step number, the step count and the step's caption.
            val stepName = stringResource(guideStep(idx))
            // Arguments are the 1-based position, the total and the caption, so the second dot is
            // described with 2, 3 and the size step's text.
            val dotDesc = stringResource(Res.string.widget_guide_step_cd, idx + 1, 3, stepName)
            val interaction = remember { MutableInteractionSource() }
            // The outer box is the fixed-size tap and semantics target, so the animated width of
            // the inner dot never changes the row's layout or the area that can be tapped.
            Box(
                modifier = Modifier
                    .size(DOT_TARGET_WIDTH, DOT_TARGET_HEIGHT)
                    .clickable(
                        interactionSource = interaction,
                        indication = null,
                        role = Role.Button,
                        onClick = { onPick(idx) },
                    )
                    .semantics { contentDescription = dotDesc },
                contentAlignment = Alignment.Center,
            ) {
                // A circle clip on a 20x6dp box gives a pill and on 6x6dp a circle; drawRect fills
                // the whole box and the clip rounds it, so only one shape is needed for both
                // states.
                Box(
                    Modifier
                        .size(width, DOT_SIZE)
                        .clip(CircleShape)
                        .drawBehind { drawRect(color) },
                )
            }
        }
    }
}

// ---- Motion ----------------------------------------------------------------

// Entry: fade plus a slide up from the bottom on a non-bouncy spring; fade only under reduced motion.
private fun guideEnter(reducedMotion: Boolean): EnterTransition {
    // The entry fade lasts 220ms; fadeSpec also receives the reduced-motion flag, so this single
    // fade is all that plays when motion is reduced.
    val fade = fadeIn(animationSpec = fadeSpec(220, reducedMotion))
    if (reducedMotion) return fade
    // The offset lambda returns the card's full measured height, so the card starts exactly one
    // card-height below its resting place and rises into view.
    return fade + slideInVertically(
        initialOffsetY = { it },
        animationSpec = spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = 300f),
    )
}

// Exit: fade plus a downward slide; fade only under reduced motion.
private fun guideExit(reducedMotion: Boolean): ExitTransition {
    // The exit fade is 160ms, shorter than the 220ms slide, so the card is already transparent
    // before it finishes moving down.
    val fade = fadeOut(animationSpec = fadeSpec(160, reducedMotion))
    if (reducedMotion) return fade
    // The card slides down by its full height, the reverse of the entry offset, so it leaves
    // toward the screen bottom where it is anchored.
    return fade + slideOutVertically(
        targetOffsetY = { it },
        animationSpec = tween(220, easing = AnimationConstants.Easings.out),
    )
}
