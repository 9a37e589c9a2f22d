/*
 * Builds the state behind a map card's expand/collapse morph: an animated 0-to-1 progress plus
 * three derived flags for overlay visibility, map interactivity and a blank map. MapCardMorph
 * bundles them as State objects and a lambda so readers get current values lazily.
 */
package com.brivofen.ui.servers

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import com.brivofen.ui.designsystem.AnimationConstants
import com.brivofen.ui.designsystem.tweenOrSnap

@Composable
internal fun rememberMapCardMorph(
    expanded: Boolean,
    reduced: Boolean,
): MapCardMorph {
    // Target flips between 0 and 1 with expanded; expanding passes 320 and collapsing 260 to
    // tweenOrSnap.
    val progress = animateFloatAsState(
        targetValue = if (expanded) 1f else 0f,
        animationSpec = tweenOrSnap(
            if (expanded) MAP_CARD_EXPAND_MS else MAP_CARD_COLLAPSE_MS,
            reduced,
            AnimationConstants.Easings.inOut,
        ),
        label = "mapCardExpand",
    )
    // Lets the lambdas below, remembered only on progress, read the current expanded value.
    val latestExpanded = rememberUpdatedState(expanded)

    // With reduced motion the progress jumps straight to the target instead of following the animation.
    val progressSource: () -> Float = if (reduced) {
        remember(latestExpanded) {
            { if (latestExpanded.value) 1f else 0f }
        }
    } else {
        remember(progress) {
            { progress.value }
        }
    }

    val overlayVisible = remember(
        progress,
    ) {
        // Stays true throughout collapse until progress reaches exactly 0.
        derivedStateOf { latestExpanded.value || progress.value > 0f }
    }
    val mapInteractive = remember(
        progress,
    ) {
        // True only when fully expanded, so progress 0.99 gives false.
        derivedStateOf { latestExpanded.value && progress.value >= 1f }
    }
    val blankMapVisible = remember(
        progress,
    ) {
        // True only after collapse completes.
        derivedStateOf { !latestExpanded.value && progress.value <= 0f }
    }

    // Keyed on expanded and reduced so the plain field and progress source stay current.
    return remember(progress, expanded, reduced) {
        MapCardMorph(
            expanded = expanded,
            oversized = overlayVisible,
            settledExpanded = mapInteractive,
            settledCollapsed = blankMapVisible,
            progressSource = progressSource,
        )
    }
}
