/*
 * Shows a bottom-anchored modal card that asks the user to turn on notifications, above an
 * animated illustration of a phone receiving a push. NotificationPermissionDialog drives a
 * MutableTransitionState from the visible flag and keeps the Dialog composed until the exit
 * animation ends, drawing a scrim behind NotificationInvitationCard. The card stacks
 * HalfPhoneIllustration, the texts and the two actions, and the illustration moves
 * IllustrationPhone and IllustrationPush with two Animatables run under the lifecycle. The
 * requesting flag is passed down to block each path that calls onLater (dismiss request, scrim,
 * later button) and becomes the enable button's loading state, while hasError only adds an error
 * line.
 */
package com.brivofen.ui.push

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.Image
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.brivofen.ui.components.EnsureFullscreenDialogWindow
import com.brivofen.ui.components.fullscreenDialogProperties
import com.brivofen.ui.components.PhoneIllustrationFrame
import com.brivofen.ui.designsystem.AnimationConstants
import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.designsystem.fadeSpec
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.designsystem.components.VpnButton
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.brand_logo
import com.brivofen.ui.resources.notification_prompt_enable
import com.brivofen.ui.resources.notification_prompt_error
import com.brivofen.ui.resources.notification_prompt_later
import com.brivofen.ui.resources.notification_prompt_message
import com.brivofen.ui.resources.notification_prompt_now
import com.brivofen.ui.resources.notification_prompt_preview_login_title
import com.brivofen.ui.resources.notification_prompt_title
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * Renders the prompt while visible is true or while its exit animation is still running. onEnable
 * goes only to the enable button; onLater goes to the later button, the scrim and the Dialog's
 * dismiss request.
 */
@Composable
fun NotificationPermissionDialog(
    visible: Boolean,
    requesting: Boolean,
    hasError: Boolean,
    onEnable: () -> Unit,
    onLater: () -> Unit,
) {
    val reduced = LocalReducedMotion.current
    // Starts at false, so a first composition with visible = true animates the card in instead of
    // showing it already settled.
    val visibleState = remember { MutableTransitionState(false) }
    // When visible flips to false, only the target changes here; currentState stays true until the
    // exit transition finishes.
    LaunchedEffect(visible) { visibleState.targetState = visible }
    // On the first composition with visible = true, current and target are both still false and
    // idle, so this returns; the effect then sets the target to true and the next recomposition
    // opens the Dialog. On hide, the Dialog stays composed until the exit has fully played and the
    // state is idle again.
    if (!visibleState.currentState && !visibleState.targetState && visibleState.isIdle) return
    Dialog(
        onDismissRequest = { if (!requesting) onLater() },
        properties = fullscreenDialogProperties,
    ) {
        EnsureFullscreenDialogWindow()
        // The constraints give maxHeight after the safe-drawing insets and the 16/12dp padding,
        // and the card uses it as its height cap; content sits at bottom center.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            contentAlignment = Alignment.BottomCenter,
        ) {
            // Remembered so the scrim's clickable keeps one source across recompositions;
            // indication = null draws no ripple on the scrim.
            val scrimInteraction = remember { MutableInteractionSource() }
            // Scrim: tapping outside the card dismisses unless a request is running.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clickable(
                        interactionSource = scrimInteraction,
                        indication = null,
                        enabled = !requesting,
                        onClick = onLater,
                    )
                    .clearAndSetSemantics { },
            )
            // Card slides up from the bottom; under reduced motion it only fades.
            AnimatedVisibility(
                visibleState = visibleState,
                enter = fadeIn(fadeSpec(220, reduced)) + if (reduced) EnterTransition.None else slideInVertically(
                    animationSpec = spring(dampingRatio = 1f, stiffness = 300f),
                ) { it },
                exit = fadeOut(fadeSpec(160, reduced)) + if (reduced) ExitTransition.None else slideOutVertically(
                    animationSpec = tween(220, easing = AnimationConstants.Easings.out)
                ) { it },
            ) {
                // widthIn(max = 400.dp) before fillMaxWidth fills the width up to 400dp and leaves
                // wider screens with a centered card. heightIn(max = maxHeight) keeps it inside
                // the padded area, and taller content scrolls in the card's column.
                NotificationInvitationCard(
                    requesting = requesting,
                    hasError = hasError,
                    onEnable = onEnable,
                    onLater = onLater,
                    modifier = Modifier
                        .widthIn(max = 400.dp)
                        .fillMaxWidth()
                        .heightIn(max = maxHeight),
                )
            }
        }
    }
}

/**
 * Lays out the illustration, the heading, the message, an optional error and the two actions in
 * one centered, scrollable column on a rounded, bordered surface.
 */
@Composable
private fun NotificationInvitationCard(
    requesting: Boolean,
    hasError: Boolean,
    onEnable: () -> Unit,
    onLater: () -> Unit,
    modifier: Modifier,
) {
    val c = vpnColors()
    val shape = RoundedCornerShape(28.dp)
    Surface(
        modifier = modifier,
        shape = shape,
        color = c.surface,
        shadowElevation = 16.dp,
        border = BorderStroke(1.dp, c.outline),
    ) {
        // verticalScroll comes before padding, so the 24/20/12dp padding scrolls together with the
        // content instead of staying fixed at the edges.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(start = 24.dp, top = 20.dp, end = 24.dp, bottom = 12.dp)
                // Consume taps inside the card.
                .pointerInput(Unit) { detectTapGestures { } },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            HalfPhoneIllustration()
            Spacer(modifier = Modifier.height(20.dp))
            Text(
                text = stringResource(Res.string.notification_prompt_title),
                modifier = Modifier.semantics { heading() },
                color = c.textPrimary,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineMedium,
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = stringResource(Res.string.notification_prompt_message),
                color = c.textSecondary,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The error line and its 8dp spacer are added together, so without an error the
            // message is followed directly by the 24dp gap.
            if (hasError) {
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = stringResource(Res.string.notification_prompt_error),
                    color = c.statusErrorInk,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(modifier = Modifier.height(24.dp))
            // requesting is passed only as loading; enabled is not set here, while the later
            // button below is explicitly disabled during a request.
            VpnButton(
                text = stringResource(Res.string.notification_prompt_enable),
                onClick = onEnable,
                modifier = Modifier.fillMaxWidth(),
                loading = requesting,
            )
            Spacer(modifier = Modifier.height(4.dp))
            // The 48dp minimum height keeps the text button's touch target at least 48dp tall.
            TextButton(
                onClick = onLater,
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                enabled = !requesting,
            ) {
                Text(
                    text = stringResource(Res.string.notification_prompt_later),
                    color = c.textSecondary,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
}

/**
 * Decorative illustration: a cropped phone with a push notification settling into place.
 * Scales down as a unit when narrower than 280dp. Cleared from semantics.
 */
@Composable
private fun HalfPhoneIllustration() {
    val reduced = LocalReducedMotion.current
    // 0 is the start pose (phone lowered, push invisible); 1 is the settled pose.
    val phoneProgress = remember { Animatable(if (reduced) 1f else 0f) }
    // Unlike phoneProgress, this always starts at 0, so under reduced motion the push stays
    // transparent until the effect snaps it to 1.
    val pushProgress = remember { Animatable(0f) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on reduced and lifecycle, so a change to either restarts the effect. repeatOnLifecycle
    // cancels the block below STARTED and runs it again on return. animateTo continues from the
    // current value, so once both values have reached 1 a rerun ends at once.
    LaunchedEffect(reduced, lifecycle) {
        // Runs the entrance animation while the lifecycle is at least STARTED.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            if (reduced) {
                // No animation here; phoneProgress already began at 1 for reduced motion.
                pushProgress.snapTo(1f)
            } else {
                // Launched as a child so the phone and the push run at the same time: the phone
                // moves over 0–520ms, and the push waits 220ms and then takes 300ms, so both
                // settle at 520ms.
                launch { phoneProgress.animateTo(1f, tween(520, easing = AnimationConstants.Easings.out)) }
                pushProgress.animateTo(1f, tween(300, delayMillis = 220))
            }
        }
    }
    // The constraints supply maxWidth for the fit scale below, and the fixed 148dp height is the
    // frame that clipToBounds crops against.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .height(148.dp)
            .clipToBounds() // crops the phone at the illustration's bottom edge
            .clearAndSetSemantics { },
    ) {
        // Scale down as a unit when narrower than 280dp.
        val fit = minOf(1f, maxWidth / 280.dp)
        // Phone starts 156dp below its settled position.
        val phoneTravelPx = with(LocalDensity.current) { 156.dp.toPx() }
        // Push starts 14dp above its settled slot.
        val pushTravelPx = with(LocalDensity.current) { 14.dp.toPx() }

        // requiredSize keeps a 280×148dp canvas whatever the parent allows, and graphicsLayer
        // scales only the drawing, not the layout. With maxWidth = 252dp, fit = 0.9: the canvas
        // spills 14dp past each side, is centered by TopCenter and shrinks about its center to
        // 252×133.2dp, which leaves a 7.4dp gap at the top.
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .requiredSize(280.dp, 148.dp)
                .graphicsLayer {
                    scaleX = fit
                    scaleY = fit
                },
        ) {
            // The phone is 134×278dp, placed at y = 4dp in a 148dp box, so the lower part is
            // always cropped. At progress 0 it is shifted down 156dp, putting its top at 160dp,
            // fully below the box; at 0.5 the shift is 78dp.
            IllustrationPhone(
                modifier = Modifier
                    .offset(x = 73.dp, y = 4.dp)
                    .graphicsLayer {
                        translationY = if (reduced) 0f else phoneTravelPx * (1f - phoneProgress.value)
                    },
            )
            // x = 18dp with a width of 244dp leaves 18dp on each side of the 280dp canvas, which
            // centers the push.
            IllustrationPush(
                modifier = Modifier
                    .offset(x = 18.dp, y = 86.dp)
                    .width(244.dp)
                    .graphicsLayer {
                        // Worked values: progress 0 gives alpha 0, a 14dp upward offset and scale
                        // 0.97; 0.5 gives alpha 0.5, 7dp up and scale 0.985; 1 gives the settled
                        // pose. Under reduced motion only the alpha changes.
                        alpha = pushProgress.value
                        translationY = if (reduced) 0f else -pushTravelPx * (1f - pushProgress.value)
                        scaleX = if (reduced) 1f else 0.97f + 0.03f * pushProgress.value
                        // Reads the scaleX just set in this layer block, so both axes always scale
                        // together.
                        scaleY = scaleX
                    },
            )
        }
    }
}

/** Phone frame with a gradient wallpaper and a lock-screen clock. */
@Composable
private fun IllustrationPhone(modifier: Modifier) {
    val c = vpnColors()
    // The content uses align, so it runs in a BoxScope. The wallpaper fills the 134×278dp frame
    // and the clock sits over it at top center.
    PhoneIllustrationFrame(
        width = 134.dp,
        height = 278.dp,
        modifier = modifier,
    ) {
        // Wallpaper gradient.
        Box(
            modifier = Modifier.fillMaxSize().background(
                brush = Brush.verticalGradient(
                    colors = listOf(
                        lerp(c.surface, c.accent, 0.18f),
                        c.surfaceVariant,
                    ),
                ),
            ),
        )
        // Lock-screen clock.
        Text(
            text = "9:41",
            modifier = Modifier.align(Alignment.TopCenter).padding(top = 29.dp),
            color = c.textPrimary,
            style = MaterialTheme.typography.displayMedium,
            fontWeight = FontWeight.Light,
            letterSpacing = (-1).sp,
        )
    }
}

/** The sample push notification: app icon, app name, time label and a one-line body. */
@Composable
private fun IllustrationPush(modifier: Modifier) {
    val c = vpnColors()
    val pushShape = RoundedCornerShape(14.dp)
    // shadow is chained after the caller's modifiers, including its graphicsLayer, so the shadow
    // fades and scales with the push. It uses the same 14dp shape as the Surface, so the shadow
    // and the outline match.
    Surface(
        modifier = modifier.shadow(elevation = 8.dp, shape = pushShape),
        shape = pushShape,
        color = c.surfaceVariant,
        border = BorderStroke(1.dp, c.outlineVariant),
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // contentDescription is null because the image is decorative, and the whole
            // illustration is already cleared from semantics by its caller.
            Image(
                painter = painterResource(Res.drawable.brand_logo),
                contentDescription = null,
                modifier = Modifier
                    .size(30.dp)
                    .clip(RoundedCornerShape(7.dp)),
            )
            // Takes the width left after the 30dp icon and the 10dp gap. In the 244dp push, minus
            // 24dp of padding, that is about 180dp.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "VaultVPN",
                        color = c.textPrimary,
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The weighted spacer pushes the time label to the row's right end, whatever
                    // the width of the app name.
                    Spacer(modifier = Modifier.weight(1f))
                    Text(
                        text = stringResource(Res.string.notification_prompt_now),
                        color = c.textSecondary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // One line with an ellipsis keeps a long localized body from growing the push
                // inside the fixed 148dp illustration.
                Text(
                    text = stringResource(Res.string.notification_prompt_preview_login_title),
                    color = c.textPrimary,
                    fontWeight = FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
