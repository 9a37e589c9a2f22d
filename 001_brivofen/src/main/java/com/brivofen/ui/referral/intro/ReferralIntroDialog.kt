/*
 * Shows a three-page referral intro inside a fullscreen Dialog, as a bottom sheet or as a centred
 * card, animating it in and out and paging it with buttons or arrow keys. ReferralIntroDialog
 * keeps a transition state and the kind of close requested. The first close request records Finish
 * or Dismiss and sets the target to hidden. An effect then waits for the exit to settle before
 * calling the matching callback. ReferralIntroCard builds the content from the numbers and holds
 * the pager. Its arrow-key handler and the Next button in IntroActions share one goToPage that
 * clamps to pages 0 through 2.
 */
package com.brivofen.ui.referral.intro

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.brivofen.ui.components.EnsureFullscreenDialogWindow
import com.brivofen.ui.components.fullscreenDialogProperties
import com.brivofen.ui.designsystem.AnimationConstants
import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.designsystem.LocalUsesSideNavigation
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.fadeSpec
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.designsystem.components.VpnButton
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.referral_intro_finish
import com.brivofen.ui.resources.referral_intro_later
import com.brivofen.ui.resources.referral_intro_next
import com.brivofen.ui.resources.referral_intro_skip
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * The card fills the padded width up to this cap: widthIn(max) comes before fillMaxWidth, so wide
 * windows get 440dp and narrower ones get the whole width.
 */
private val CARD_MAX_WIDTH = 440.dp

private val CARD_CORNER = 28.dp

/**
 * Passed to the Surface as shadowElevation.
 */
private val CARD_SHADOW = 16.dp

/** Upward travel on the centred placement; the sheet travels by its own measured height instead. */
private val CENTRED_TRAVEL = 24.dp

/**
 * Keeps the Skip/Later text button at least 48dp tall, so its touch target does not shrink with
 * the label's height.
 */
private val TEXT_BUTTON_MIN_HEIGHT = 48.dp

/**
 * The referral intro as a dismissible Dialog following the platform placement: bottom sheet on
 * phone, centred card when side navigation is used ([LocalUsesSideNavigation]).
 *
 * The exit animation runs until it is idle before [onFinish]/[onDismiss] fire.
 */
@Composable
fun ReferralIntroDialog(
    numbers: ReferralIntroNumbers,
    onFinish: () -> Unit,
    onDismiss: () -> Unit,
    finishLabel: String? = null,
) {
    // Read once here and passed to both introEnter and introExit, which drop the slide when it is
    // true.
    val reducedMotion = LocalReducedMotion.current
    // True with side navigation; it picks centre alignment over bottom alignment and the fixed
    // slide distance over the measured one.
    val centred = LocalUsesSideNavigation.current
    // Starts hidden and targets visible, so the enter animation runs.
    val visible = remember { MutableTransitionState(false).apply { targetState = true } }
    // Stays null until the first close request; a non-null value both blocks later requests and
    // keys the effect below.
    var closing by remember { mutableStateOf<IntroExit?>(null) }
    // rememberUpdatedState lets the effect call the latest onFinish/onDismiss even if the parent
    // passes new lambdas while the exit is still animating.
    val finish = rememberUpdatedState(onFinish)
    val dismiss = rememberUpdatedState(onDismiss)
    // On first composition closing is null and the effect returns at once; it restarts when close
    // sets closing.
    LaunchedEffect(closing) {
        val close = closing ?: return@LaunchedEffect
        // `isIdle` is true before the enter starts as well — wait for a settled invisible state.
        snapshotFlow { visible.isIdle && !visible.currentState }.first { it }
        // For example, a tap outside sets Dismiss; only after the fade and slide have both settled
        // is onDismiss called, once.
        if (close == IntroExit.Finish) finish.value() else dismiss.value()
    }
    // The null check makes close idempotent, so a back press during the exit animation does not
    // switch the kind or fire a second callback.
    val close = remember(visible) { { kind: IntroExit ->
        if (closing == null) {
            closing = kind
            visible.targetState = false
        }
    } }
    // Centred placement slides by a fixed offset; the sheet slides by its own measured height.
    val travelPx = with(LocalDensity.current) { CENTRED_TRAVEL.roundToPx() }
    // slideBy receives the content's full height; the centred card ignores it and moves a fixed
    // travelPx (24dp at density 2.5 is 60px), while the sheet moves by its whole height so it
    // starts fully below its resting place.
    val slideBy: (Int) -> Int = if (centred) remember(travelPx) { { travelPx } } else remember { { it } }

    // Once the exit has settled, stop hosting the dialog.
    if (closing != null && visible.isIdle && !visible.currentState) return

    // Back presses reach onDismissRequest and go through close, so they also play the exit
    // animation before onDismiss fires.
    Dialog(
        onDismissRequest = { close(IntroExit.Dismiss) },
        properties = fullscreenDialogProperties,
    ) {
        EnsureFullscreenDialogWindow()
        // Children draw in order, so the card sits above the full-window tap catcher and a tap on
        // the card does not count as an outside tap.
        Box(Modifier.fillMaxSize()) {
            // Full-window tap catcher: a tap outside the card dismisses.
            Box(
                Modifier
                    .fillMaxSize()
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = { close(IntroExit.Dismiss) },
                    )
                    .clearAndSetSemantics {},
            )
            // BoxWithConstraints exposes maxHeight: the height left after the safe-drawing insets
            // and padding. That value bounds the card below.
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.safeDrawing)
                    .padding(horizontal = VpnSpacing.lg, vertical = VpnSpacing.md),
                contentAlignment = if (centred) Alignment.Center else Alignment.BottomCenter,
                propagateMinConstraints = false,
            ) {
                // Driven by the shared visible state; this animation reaching an idle, invisible
                // state is what the close effect waits for.
                AnimatedVisibility(
                    visibleState = visible,
                    enter = introEnter(reducedMotion, slideBy),
                    exit = introExit(reducedMotion, slideBy),
                ) {
                    // The card's own callbacks also go through close, so the Finish and Skip
                    // buttons get the same exit animation and the same single-fire guard.
                    ReferralIntroCard(
                        numbers = numbers,
                        onFinish = { close(IntroExit.Finish) },
                        onDismiss = { close(IntroExit.Dismiss) },
                        modifier = Modifier
                            .widthIn(max = CARD_MAX_WIDTH)
                            .fillMaxWidth()
                            // The card's height is bounded by what the safe-draw window leaves;
                            // tall content scrolls inside the card instead of clipping.
                            .heightIn(max = maxHeight),
                        finishLabel = finishLabel,
                    )
                }
            }
        }
    }
}

/**
 * Records which parent callback the close effect calls once the exit has settled.
 */
private enum class IntroExit { Finish, Dismiss }

// Fade plus a vertical slide; reduced motion keeps only the fade.
private fun introEnter(reducedMotion: Boolean, slideBy: (Int) -> Int): EnterTransition {
    val fade = fadeIn(fadeSpec(220, reducedMotion))
    return if (reducedMotion) {
        fade
    } else {
        // A damping ratio of 1 is critically damped, so the card slides in without overshooting;
        // slideBy gives the starting offset below the resting position.
        fade + slideInVertically(spring(dampingRatio = 1f, stiffness = 300f), slideBy)
    }
}

private fun introExit(reducedMotion: Boolean, slideBy: (Int) -> Int): ExitTransition {
    // The exit fade uses 160 against the enter's 220 and passes the same reducedMotion flag.
    val fade = fadeOut(fadeSpec(160, reducedMotion))
    return if (reducedMotion) {
        fade
    } else {
        // The exit slide is a fixed 220ms tween to the offset slideBy returns, rather than a
        // spring.
        fade + slideOutVertically(tween(220, easing = AnimationConstants.Easings.out), slideBy)
    }
}

/** Page step for a plain arrow key: 1 forward, -1 backward, 0 otherwise; mirrored under RTL. */
private fun pageStepOf(event: KeyEvent, rtl: Boolean): Int {
    // Only key-down counts, so one press pages once and the matching key-up returns 0. Arrows held
    // with any modifier also return 0 and are left to other handlers.
    val plain = event.type == KeyEventType.KeyDown && !event.isAltPressed && !event.isCtrlPressed &&
        !event.isMetaPressed && !event.isShiftPressed
    // Under RTL the left arrow is forward: rtl true with DirectionLeft returns 1.
    val forward = if (rtl) Key.DirectionLeft else Key.DirectionRight
    val backward = if (rtl) Key.DirectionRight else Key.DirectionLeft
    return when {
        !plain -> 0
        event.key == forward -> 1
        event.key == backward -> -1
        else -> 0
    }
}

/**
 * The card body as a reusable content surface; the host sizes it. [initialPage] seeds the
 * opening page.
 *
 * Arrow keys page the card while it has focus. RTL mirrors the slide direction (right arrow goes
 * toward earlier pages under `Rtl`).
 */
@Composable
fun ReferralIntroCard(
    numbers: ReferralIntroNumbers,
    onFinish: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    initialPage: Int = 0,
    finishLabel: String? = null,
) {
    val colors = vpnColors()
    val reducedMotion = LocalReducedMotion.current
    val rtl = (androidx.compose.ui.platform.LocalLayoutDirection.current == androidx.compose.ui.unit.LayoutDirection.Rtl)
    // The content is rebuilt only when a different numbers value arrives.
    val content = remember(numbers) { numbers.toIntroContent() }
    // The page count is fixed at three, and an out-of-range initialPage is clamped: 5 opens page 2
    // and -1 opens page 0.
    val pagerState = rememberPagerState(initialPage = initialPage.coerceIn(0, 2), pageCount = { 3 })
    val scope = rememberCoroutineScope()
    // Every page change goes through here. The clamp keeps page 0 at 0 on a backward step, and the
    // reducedMotion setting makes it jump instead of animate.
    val goToPage = remember(scope, reducedMotion, pagerState) {
        { target: Int ->
            val page = target.coerceIn(0, 2)
            scope.launch {
                if (reducedMotion) pagerState.scrollToPage(page) else pagerState.animateScrollToPage(page)
            }
            // Returns Unit so the lambda is (Int) -> Unit, as IntroActions expects, rather than
            // returning the launched Job.
            Unit
        }
    }
    // Only with side navigation does the card take focus, so arrow keys reach it.
    val mayTakeFocus = LocalUsesSideNavigation.current
    val focusRequester = remember { FocusRequester() }
    // The request runs in an effect, after composition has attached the requester through the
    // modifier below.
    LaunchedEffect(mayTakeFocus) {
        if (mayTakeFocus) focusRequester.requestFocus()
    }
    // It steps from targetPage, so a second press during an animation from page 0 to 1 targets 2.
    // Returning true consumes the arrow so it does not also move focus.
    val keyPaging = remember(rtl, goToPage, pagerState) {
        { event: KeyEvent ->
            val step = pageStepOf(event, rtl)
            if (step != 0) goToPage(pagerState.targetPage + step)
            step != 0
        }
    }
    // onPreviewKeyEvent sees keys before the card's children; focusable and the requester are
    // added only with side navigation.
    Surface(
        modifier = modifier
            .onPreviewKeyEvent(keyPaging)
            .let { if (mayTakeFocus) it.then(Modifier.focusRequester(focusRequester).focusable()) else it },
        shape = RoundedCornerShape(CARD_CORNER),
        color = colors.surface,
        shadowElevation = CARD_SHADOW,
        border = BorderStroke(1.dp, colors.outline),
    ) {
        Column(
            // Tall content scrolls inside the card instead of clipping behind the actions.
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(top = VpnSpacing.xl, bottom = VpnSpacing.md),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            IntroPager(pagerState, content)
            Spacer(Modifier.height(VpnSpacing.lg))
            // A lambda is passed instead of the page number, so currentPage is read wherever
            // StepDots calls it rather than here.
            StepDots(remember(pagerState) { { pagerState.currentPage } })
            Spacer(Modifier.height(VpnSpacing.xl))
            IntroActions(
                pagerState = pagerState,
                finishLabel = finishLabel ?: stringResource(Res.string.referral_intro_finish),
                onFinish = onFinish,
                onDismiss = onDismiss,
                goToPage = goToPage,
            )
        }
    }
}

@Composable
private fun IntroActions(
    pagerState: androidx.compose.foundation.pager.PagerState,
    finishLabel: String,
    onFinish: () -> Unit,
    onDismiss: () -> Unit,
    goToPage: (Int) -> Unit,
) {
    // Chooses the Finish and Later labels; it follows currentPage, which can lag behind the page
    // being scrolled to.
    val isLastPage = pagerState.currentPage == 2
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = VpnSpacing.xxl),
    ) {
        // Earlier pages advance by paging; Finish only fires once the pager has settled on the
        // last page.
        VpnButton(
            text = if (isLastPage) finishLabel else stringResource(Res.string.referral_intro_next),
            onClick = remember(pagerState, goToPage, onFinish) {
                {
                    // Before the last page, Next steps from targetPage, so fast taps each move one
                    // page further. On page 2, Finish fires only once the pager has settled there
                    // and stopped scrolling, so a tap during a swipe does nothing.
                    if (pagerState.currentPage < 2) {
                        goToPage(pagerState.targetPage + 1)
                    } else if (pagerState.settledPage == 2 && !pagerState.isScrollInProgress) {
                        onFinish()
                    }
                }
            },
            fullWidth = true,
        )
        Spacer(Modifier.height(VpnSpacing.xs))
        // Skip and Later call the same onDismiss; only the label changes on the last page.
        TextButton(
            onClick = onDismiss,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = TEXT_BUTTON_MIN_HEIGHT),
        ) {
            Text(
                text = stringResource(if (isLastPage) Res.string.referral_intro_later else Res.string.referral_intro_skip),
                color = vpnColors().textSecondary,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}
