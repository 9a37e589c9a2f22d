/*
 * Shows a centered empty-state block with an optional illustration above a title and a
 * description, each revealed by its own enter animation when it first appears. One visible flag,
 * set to true by a launched effect after the first composition, drives every AnimatedVisibility,
 * so all pieces start from the same moment. When reduced motion is on, every piece uses a plain
 * 100 ms fade instead of springs and slides.
 */
package com.brivofen.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import com.brivofen.ui.designsystem.AnimationConstants
import com.brivofen.ui.designsystem.VpnScreenPadding
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.LocalReducedMotion

/**
 * The illustration grows from 95% of its size to full size.
 */
private const val VISUAL_REVEAL_INITIAL_SCALE = 0.95f
/**
 * The text slides up from one eighth of its own height, so a 40 px tall line starts 5 px lower.
 */
private const val TEXT_SLIDE_DIVISOR = 8

@Composable
fun EmptyStatePlaceholder(
    title: String,
    description: String,
    modifier: Modifier = Modifier,
    illustration: (@Composable () -> Unit)? = null,
) {
    // Flipped once after the first composition so the enter transitions run.
    var visible by remember { mutableStateOf(false) }
    // Keyed on Unit, this runs once each time the block enters composition; if visible started as
    // true, AnimatedVisibility would show the content without running its enter transition.
    LaunchedEffect(Unit) { visible = true }
    val reduced = LocalReducedMotion.current
    val visualEnter = if (reduced) {
        fadeIn(tween(100, easing = AnimationConstants.Easings.out))
    } else {
        // A damping ratio below 1 lets the scale overshoot slightly before it settles, while the
        // 220 ms fade runs alongside it.
        scaleIn(
            animationSpec = spring(dampingRatio = 0.55f, stiffness = 300f),
            initialScale = VISUAL_REVEAL_INITIAL_SCALE,
        ) + fadeIn(tween(220, easing = AnimationConstants.Easings.out))
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = VpnScreenPadding.horizontal(), vertical = VpnSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(VpnSpacing.md),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // With no illustration, nothing is added here and the two texts are the only children.
        illustration?.let {
            AnimatedVisibility(visible = visible, enter = visualEnter) {
                it()
            }
        }

        // Index 0 is the title and index 1 the description; the index picks the style, colour,
        // line limit, weight and delay.
        listOf(title, description).forEachIndexed { index, text ->
            AnimatedVisibility(visible = visible, enter = textEnter(reduced, index)) {
                Text(
                    text = text,
                    style = if (index == 0) MaterialTheme.typography.titleLarge else MaterialTheme.typography.bodyMedium,
                    color = if (index == 0) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    maxLines = if (index == 0) 2 else 4,
                    overflow = TextOverflow.Ellipsis,
                    fontWeight = if (index == 0) FontWeight.SemiBold else null,
                )
            }
        }
    }
}

// Each text line is staggered by 60 ms after the previous one.
private fun textEnter(reduced: Boolean, index: Int): EnterTransition =
    if (reduced) {
        // Reduced motion drops the stagger, so both lines fade in together.
        fadeIn(tween(100, easing = AnimationConstants.Easings.out))
    } else {
        // The title runs from 0 to 220 ms and the description from 60 to 280 ms; the fade and the
        // slide share each delay, so they move together.
        fadeIn(tween(220, delayMillis = index * 60, easing = AnimationConstants.Easings.out)) +
            slideInVertically(
                animationSpec = tween(220, delayMillis = index * 60, easing = AnimationConstants.Easings.out),
            ) { it / TEXT_SLIDE_DIVISOR }
    }
