/*
 * Draws one dot per auth slide, with the current page's dot stretched into a wider pill and given
 * the accent color. Width and color changes are animated unless reduced motion is on. The whole
 * row also works as a play/pause toggle: a click calls onPausedChange with the opposite of paused,
 * and its spoken label follows that state.
 */
package com.brivofen.ui.auth

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.tweenOrSnap
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.account_auth_slides_pause
import com.brivofen.ui.resources.account_auth_slides_play
import org.jetbrains.compose.resources.stringResource

private val DotSize = 8.dp
private val ActiveDotWidth = 28.dp
/**
 * Sets a minimum height for the row that is three times the 8 dp dot, so the tap target is taller
 * than the dots it holds.
 */
private val SlideDotsToggleMinHeight = 24.dp

@Composable
internal fun PageDots(
    currentPage: () -> Int,
    paused: Boolean,
    onPausedChange: (Boolean) -> Unit,
) {
    val reduced = LocalReducedMotion.current
    // The page lambda is read once per composition, and every dot compares its index against this
    // single value.
    val page = currentPage()
    // The label names the action a click would perform, so it reads as play while paused.
    val toggleLabel = stringResource(
        if (paused) Res.string.account_auth_slides_play else Res.string.account_auth_slides_pause
    )
    // With reduced motion the dots are not a pause toggle.
    val dotsModifier = Modifier
        .heightIn(min = SlideDotsToggleMinHeight)
        .clip(CircleShape)
        .then(
            if (reduced) {
                Modifier
            } else {
                // The semantics label is set on this clickable, so accessibility services announce
                // the action rather than any dots.
                Modifier
                    .clickable(role = Role.Button, onClick = { onPausedChange(!paused) })
                    .semantics { contentDescription = toggleLabel }
            },
        )
        .padding(horizontal = VpnSpacing.md)
    // The padding comes after the clip and the clickable, so the side margins are part of the tap
    // area.
    Row(
        modifier = dotsModifier,
        horizontalArrangement = Arrangement.spacedBy(VpnSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AuthSlides.indices.forEach { index ->
            val isActive = index == page
            // Each dot animates on its own: going from page 0 to 1 shrinks dot 0 from 28 to 8 dp
            // while dot 1 grows from 8 to 28 dp over 300 ms, or snaps when reduced.
            val dotWidth by animateDpAsState(
                targetValue = if (isActive) ActiveDotWidth else DotSize,
                animationSpec = tweenOrSnap(durationMs = 300, reduced = reduced),
                label = "auth_dot_width"
            )
            val dotColor by animateColorAsState(
                targetValue = if (isActive) AuthAccent else AuthDotInactive,
                animationSpec = tweenOrSnap(durationMs = 300, reduced = reduced),
                label = "auth_dot_color",
            )
            // layout, not width: the animated width is read in the layout phase, so it does not
            // recompose per frame.
            Box(
                modifier = Modifier
                    .layout { measurable, constraints ->
                        val w = dotWidth.roundToPx()
                        // The fixed constraints force the inner box to exactly the animated width
                        // by 8 dp, whatever the Row offers.
                        val placeable = measurable.measure(
                            Constraints.fixed(w, DotSize.roundToPx())
                        )
                        // Reporting the animated width to the Row lets spacedBy shift the
                        // neighbouring dots as the active one grows.
                        layout(w, placeable.height) { placeable.place(0, 0) }
                    }
                    .height(DotSize)
                    .clip(CircleShape)
                    // drawBehind defers the color read to the draw phase (no per-frame recomposition).
                    .drawBehind { drawRect(dotColor) }
            )
        }
    }
}
